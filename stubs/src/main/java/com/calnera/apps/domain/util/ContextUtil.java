// Stand-in for the M1 application context stack (outside, not available): there is one process
// wide user here, so pushing and popping a context changes nothing.
package com.calnera.apps.domain.util;

import matrix.db.Context;

public class ContextUtil
{
  public static void pushContext(Context ctx)
  {
  }

  public static void popContext(Context ctx)
  {
  }
}
