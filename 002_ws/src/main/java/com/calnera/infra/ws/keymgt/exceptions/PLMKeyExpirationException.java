/*
 * Signals a key expiration failure as a PLMKeyException subtype, passing the message and optional
 * cause unchanged to the parent constructors.
 */
package com.calnera.infra.ws.keymgt.exceptions;

public class PLMKeyExpirationException extends PLMKeyException {

	/**
	 * Serial Version UID
	 */
	private static final long	serialVersionUID	= -645252134652039957L;

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception(java.lang.String)
	 */
	public PLMKeyExpirationException(String msg) {
		super(msg);

	}

	/* (non-Javadoc)
	 * @see java.lang.Exception#Exception(java.lang.String,java.lang.Throwable)
	 */
	public PLMKeyExpirationException(String msg, Throwable e) {
		// The cause is kept on the exception chain, so callers can reach the underlying failure
		// through getCause.
		super(msg, e);

	}
}
