// Stand-in for the jsystem UUID helper (outside code, not available).
package com.calnera.jsystem.util;

public class UUID
{
  /** A random UUID as 32 hexadecimal digits. */
  public static String getNewUUIDHEXString()
  {
    return java.util.UUID.randomUUID().toString().replace("-", "").toUpperCase();
  }
}
