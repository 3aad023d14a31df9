/*
 * Numeric error codes and matching message texts for failed service key requests; each code and
 * its text are separate constants, paired only by name.
 */
package com.calnera.infra.ws.keymgt.v2.impl;

public class ServiceKeyErrorConstants {
  // Error codes
  public static final int CLIENT_SIGNATURE_ERRCODE = 512;

  public static final int INVALID_VERSION_ERRCODE = 256;
  public static final int UNKNOWN_REQUEST_ERRCODE = 257;
  public static final int UNKNOWN_USER_ERRCODE = 258;

  // Error Descriptions

  public static final String INVALID_VERSION_ERR = "SK_0100 : INVALID KEY VERSION.";
  public static final String UNKNOWN_REQ_ERR = "SK_0101 : NO REQUEST FOUND.";
  public static final String CLIENT_SIGNATURE_ERR = "SK_0200: INVALID CLIENT IDENTIFICATION";

  /**
   * Has the same value, 258, as UNKNOWN_USER_ERRCODE, so only the message text tells these two
   * apart.
   */
  public static final int NULL_CONTEXT_ERRCODE = 258;
  public static final String NULL_CONTEXT_ERROR = "SK_0102 : NULL CONTEXT FOR SERVICEKEY";
}
