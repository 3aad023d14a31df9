// Stand-in for the M1 application domain object helper (outside, not available).
package com.calnera.apps.domain;

import com.calnera.apps.domain.util.MapList;

import java.util.HashMap;
import java.util.Map;

import matrix.db.BusinessObject;
import matrix.db.BusinessObjectList;
import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.db.Query;
import matrix.util.MatrixException;
import matrix.util.StringList;

public class DomainObject
{
  /** One map of selectable to value for each object of that type and name pattern that meets where. */
  public static MapList findObjects(Context ctx, String type, String namePattern, String where, StringList selects) throws MatrixException
  {
    Query query = new Query();
    query.create(ctx);
    query.setBusinessObjectType(type);
    query.setBusinessObjectName(namePattern);
    query.setWhereExpression(where);
    BusinessObjectList objects = query.evaluate(ctx);
    MapList result = new MapList();
    for (int i = 0; i < objects.size(); i++)
    {
      BusinessObjectWithSelect data = objects.getElement(i).select(ctx, selects);
      Map<String, String> row = new HashMap<>();
      for (String select : selects)
      {
        row.put(select, data.getSelectData(select));
      }
      result.add(row);
    }
    return result;
  }
}
