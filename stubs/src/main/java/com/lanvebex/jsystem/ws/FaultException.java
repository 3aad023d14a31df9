// Stand-in for the lanvebex web-service fault exception (outside code, not available).
package com.lanvebex.jsystem.ws;

public class FaultException extends Exception
{
  public FaultException(String message)
  {
    super(message);
  }
}
