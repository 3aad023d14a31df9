package com.calnera.infra.ws.keymgt.utils;

import java.util.Base64;

/**
 * Standard Base64, used for the secret keys and the encrypted credentials.
 */
public class B64Utils {

  public static String encode(byte[] data) {
    return Base64.getEncoder().encodeToString(data);
  }

  public static byte[] decode(String data) {
    return Base64.getDecoder().decode(data);
  }
}
