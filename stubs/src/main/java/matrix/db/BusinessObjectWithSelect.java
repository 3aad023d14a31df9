// Stand-in for the M1 server API selected data of one business object (outside, not available).
package matrix.db;

import java.util.Properties;

public class BusinessObjectWithSelect
{
  private final Properties _object;

  BusinessObjectWithSelect(Properties object)
  {
    _object = object;
  }

  /** "originated.generic", "attribute[NAME]" or "attribute[NAME].generic". */
  public String getSelectData(String selectable)
  {
    return Store.select(_object, selectable);
  }
}
