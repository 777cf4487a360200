/*
 * Unchecked exception whose four constructors hand any message and cause straight to
 * RuntimeException, so code that throws it needs no throws clause.
 */
package com.melvivik.ed.pi.token.exception;

public class TokenParseException extends RuntimeException {
	
	private static final long serialVersionUID = 0L;

	public TokenParseException() {
	}
	
	public TokenParseException(String msg) {
		super(msg);
	}
	
	public TokenParseException(String message, Throwable cause) {
		super(message, cause);
	}

	public TokenParseException(Throwable cause) {
		super(cause);
	}

}
