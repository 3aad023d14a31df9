// Stand-in for the M1 server API attribute value (outside, not available).
package matrix.db;

public class Attribute
{
  private final String _name;
  private final String _value;

  Attribute(String name, String value)
  {
    _name = name;
    _value = value;
  }

  public String getName()
  {
    return _name;
  }

  public String getValue()
  {
    return _value;
  }
}
