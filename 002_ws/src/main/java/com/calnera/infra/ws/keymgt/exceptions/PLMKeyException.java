package com.calnera.infra.ws.keymgt.exceptions;

/**
 * Checked exception, so callers must catch or declare it; the other key exceptions extend it.
 */
public class PLMKeyException extends Exception {
	
	/**
	 * Serial Version UID
	 */
	private static final long serialVersionUID = -2837866051030261820L;
	/**
	 * Generic exception thrown if one the GLobal Key Management API methods fails
	 * @param msg message for the APPID
	 */
	public PLMKeyException(String msg) {
		super(msg);

	}

	/**
	 * Used to keep information of the original exception
	 * @param msg message for the APPID
	 * @param e Chained exception
	 */
	public PLMKeyException(String msg, Throwable e) {
		super(msg, e);
	}
	
}
