// Stand-in for the jsystem web-service String holder (outside code, not available).
package com.calnera.jsystem.ws.holders;

public class StringHolder
{
  private String _value;

  public String getValue()
  {
    return _value;
  }

  public void setValue(String value)
  {
    _value = value;
  }
}
