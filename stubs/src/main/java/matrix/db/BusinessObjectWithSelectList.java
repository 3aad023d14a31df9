// Stand-in for the M1 server API list of selected data (outside, not available).
package matrix.db;

import java.util.List;

public class BusinessObjectWithSelectList
{
  private final List<BusinessObjectWithSelect> _list;

  BusinessObjectWithSelectList(List<BusinessObjectWithSelect> list)
  {
    _list = list;
  }

  public BusinessObjectWithSelect getElement(int index)
  {
    return _list.get(index);
  }
}
