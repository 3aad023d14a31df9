package com.calnera.infra.ws.session.exceptions;

/**
 * Exception raised by the session key blackbox.
 */
public class PLMSessionKeyException extends Exception 
{
	/**
	 * A fixed serialVersionUID keeps the serialized form stable as long as the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -2837866051030261820L;

	/**
	 * Constructor
	 *
	 * @param msg the detail message
	 */
	public PLMSessionKeyException(String msg) 
	{
		super(msg);
	}

	/**
	 * Constructor
	 *
	 * @param msg the detail message
	 * @param t the associated exception
	 */
	public PLMSessionKeyException(String msg, Throwable t) 
	{
		// Keeps the underlying exception, which getCause() then returns.
		super(msg, t);
	}

}
