// Stand-in for the jsystem web-service fault (outside code, not available): unchecked, so that the
// operations may throw it whatever they declare.
package com.calnera.jsystem.ws;

public class ErrorType extends RuntimeException implements IXmlFault
{
  private final SoapCode _soapCode;
  private final int _code;

  public ErrorType(SoapCode soapCode, int code, String message)
  {
    this(soapCode, code, message, null);
  }

  public ErrorType(SoapCode soapCode, int code, String message, Throwable cause)
  {
    super(message, cause);
    _soapCode = soapCode;
    _code = code;
  }

  public SoapCode getSoapCode()
  {
    return _soapCode;
  }

  public int getCode()
  {
    return _code;
  }
}
