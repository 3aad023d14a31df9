// Stand-in for the M1 server API business object iterator (outside, not available).
package matrix.db;

public class BusinessObjectItr
{
  private final BusinessObjectList _list;
  private int _index = -1;

  public BusinessObjectItr(BusinessObjectList list)
  {
    _list = list;
  }

  public boolean next()
  {
    return ++_index < _list.size();
  }

  public BusinessObject obj()
  {
    return _list.getElement(_index);
  }
}
