// Stand-in for the jsystem Base64 helper (outside code, not available): standard Base64.
package com.calnera.jsystem.util;

import java.util.Base64;

public class Base64Utils
{
  public static String encode(byte[] data)
  {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String data)
  {
    return Base64.getDecoder().decode(data);
  }
}
