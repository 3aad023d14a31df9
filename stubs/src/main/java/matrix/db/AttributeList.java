// Stand-in for the M1 server API attributes of one business object (outside, not available).
package matrix.db;

import java.util.ArrayList;
import java.util.List;

public class AttributeList
{
  private final List<Attribute> _attributes = new ArrayList<>();

  public List<Attribute> getAttributes()
  {
    return _attributes;
  }
}
