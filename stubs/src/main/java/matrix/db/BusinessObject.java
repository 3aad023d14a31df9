// Stand-in for the M1 server API business object (outside, not available), kept by Store.
package matrix.db;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import matrix.util.MatrixException;
import matrix.util.StringList;

public class BusinessObject
{
  private final String _id;
  private final String _name;

  public BusinessObject(String type, String name, String revision, String vault)
  {
    _id = Store.id(type, name, revision, vault);
    _name = name;
  }

  BusinessObject(Properties p)
  {
    this(p.getProperty(Store.TYPE), p.getProperty(Store.NAME), p.getProperty(Store.REVISION), p.getProperty(Store.VAULT));
  }

  public String getName()
  {
    return _name;
  }

  public String getObjectId(Context ctx) throws MatrixException
  {
    Store.get(_id);
    return _id;
  }

  /** Refused when the object exists. */
  public void create(Context ctx, String policy) throws MatrixException
  {
    if (Store.read(_id) != null)
    {
      throw new MatrixException("ERROR business object " + _name + " already exists");
    }
    String[] key = new String(java.util.Base64.getUrlDecoder().decode(_id), java.nio.charset.StandardCharsets.UTF_8).split("\n", -1);
    Properties p = new Properties();
    p.setProperty(Store.TYPE, key[0]);
    p.setProperty(Store.NAME, key[1]);
    p.setProperty(Store.REVISION, key[2]);
    p.setProperty(Store.VAULT, key[3]);
    p.setProperty("policy", policy);
    p.setProperty(Store.ORIGINATED, Store.now());
    Store.write(_id, p);
  }

  public void remove(Context ctx) throws MatrixException
  {
    Store.delete(_id);
  }

  public void setAttributeValue(Context ctx, String name, String value) throws MatrixException
  {
    Properties p = Store.get(_id);
    p.setProperty("attribute[" + name + "]", value);
    Store.write(_id, p);
  }

  public Attribute getAttributeValues(Context ctx, String name) throws MatrixException
  {
    return new Attribute(Store.select(Store.get(_id), "attribute[" + name + "]"));
  }

  public AttributeList getAttributes(Context ctx) throws MatrixException
  {
    AttributeList list = new AttributeList();
    Properties p = Store.get(_id);
    for (String key : p.stringPropertyNames())
    {
      if (key.startsWith("attribute["))
      {
        list.getAttributes().add(new Attribute(p.getProperty(key)));
      }
    }
    return list;
  }

  public BusinessObjectWithSelect select(Context ctx, StringList selects) throws MatrixException
  {
    return new BusinessObjectWithSelect(Store.get(_id));
  }

  public static BusinessObjectWithSelectList getSelectBusinessObjectData(Context ctx, String[] oids, StringList selects) throws MatrixException
  {
    List<BusinessObjectWithSelect> list = new ArrayList<>();
    for (String oid : oids)
    {
      list.add(new BusinessObjectWithSelect(Store.get(oid)));
    }
    return new BusinessObjectWithSelectList(list);
  }
}
