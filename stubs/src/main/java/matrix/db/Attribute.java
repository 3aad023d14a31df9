// Stand-in for the M1 server API attribute value (outside, not available).
package matrix.db;

public class Attribute
{
  private final String _value;

  Attribute(String value)
  {
    _value = value;
  }

  public String getValue()
  {
    return _value;
  }
}
