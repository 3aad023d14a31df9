/*
 * Checked exception for service key failures, built from a message alone or from a message with
 * its underlying cause.
 */
package com.calnera.infra.ws.keymgt.v2.exceptions;

public class ServiceKeyException extends Exception {

  private static final long serialVersionUID = -5204459539210268532L;

  public ServiceKeyException(String message) {
    super(message);
  }

  public ServiceKeyException(String message, Throwable cause) {
    super(message, cause);
  }


}
