// Stand-in for the M1 server API query (outside, not available): filters the objects of Store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import matrix.util.MatrixException;

public class Query
{
  private String _type = "*", _name = "*", _revision = "*", _vault = "*", _where = "";

  public void create(Context ctx) throws MatrixException
  {
  }

  public void setBusinessObjectType(String type)
  {
    _type = type;
  }

  public void setBusinessObjectName(String name)
  {
    _name = name;
  }

  public void setBusinessObjectRevision(String revision)
  {
    _revision = revision;
  }

  public void setVaultPattern(String vault)
  {
    _vault = vault;
  }

  public void setWhereExpression(String where)
  {
    _where = where;
  }

  public BusinessObjectList evaluate(Context ctx) throws MatrixException
  {
    List<BusinessObject> objects = new ArrayList<>();
    for (Properties p : Store.find(_type, _name, _revision, _vault, _where))
    {
      objects.add(new BusinessObject(p));
    }
    return new BusinessObjectList(objects);
  }
}
