// Stand-in for the jsystem web-service deserialization exception (outside code, not available).
package com.calnera.jsystem.ws;

public class XmlDeserializationException extends Exception
{
  public XmlDeserializationException(String message)
  {
    super(message);
  }

  public XmlDeserializationException(Throwable cause)
  {
    super(cause);
  }

  public XmlDeserializationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
