// Stand-in for the jsystem web-service serialization exception (outside code, not available).
package com.calnera.jsystem.ws;

public class XmlSerializationException extends Exception
{
  public XmlSerializationException(Throwable cause)
  {
    super(cause);
  }
}
