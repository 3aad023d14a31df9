// Stand-in for the M1 server API business object list (outside, not available).
package matrix.db;

import java.util.List;

public class BusinessObjectList
{
  private final List<BusinessObject> _objects;

  BusinessObjectList(List<BusinessObject> objects)
  {
    _objects = objects;
  }

  public BusinessObject getElement(int index)
  {
    return _objects.get(index);
  }

  public int size()
  {
    return _objects.size();
  }
}
