// Stand-in for the jsystem XML reader exception (outside code, not available).
package com.calnera.jsystem.xml;

public class ReaderException extends Exception
{
  public ReaderException(Throwable cause)
  {
    super(cause.getMessage(), cause);
  }
}
