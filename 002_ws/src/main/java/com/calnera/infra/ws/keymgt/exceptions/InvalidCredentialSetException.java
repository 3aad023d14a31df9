package com.calnera.infra.ws.keymgt.exceptions;

/**
 * Class describing an exception thrown when the credential set storage layer
 * detects a crediential associated with a keyValue does not belong to its ownet
 * application
 * 
 * 
 * 
 */
public class InvalidCredentialSetException extends PLMKeyException {

	private static final long				serialVersionUID	= 1L;

	/**
	 * Message only; unlike PLMKeyException, this type offers no constructor for a chained cause.
	 */
	public InvalidCredentialSetException(String msg) {
		super(msg);

	}
}
