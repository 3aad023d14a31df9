package com.calnera.infra.ws.keymgt.exceptions;

/**
 * Extends PLMKeyException, so handlers catching PLMKeyException also receive this.
 */
public class KeyValidityException extends PLMKeyException {
	
	/**
	 * Serial Version UID
	 */
	private static final long	serialVersionUID	= -3844770314151428790L;

	/**
	 * Exception thrown when key has expired or is denied because it is expired 
	 * @param msg message for the APPID
	 */
	public KeyValidityException(String msg) {
		super(msg);
	}
	
}
