// Stand-in for the jsystem XML configuration exception (outside code, not available).
package com.calnera.jsystem.xml;

public class ConfigurationException extends Exception
{
  public ConfigurationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
