package com.calnera.infra.ws.keymgt.exceptions;

/**
 * Thrown when a credential set definition or a type definition file breaks the parser's rules.
 */
public class ParserException extends PLMKeyException {

	private static final long serialVersionUID = 1L;

	public ParserException(String msg) {
		super(msg);
	}

	public ParserException(String msg, Throwable e) {
		super(msg, e);
	}
}
