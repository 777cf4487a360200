package com.melvivik.ed.pi.token.exception;

/**
 * Unchecked, like TokenParseException; thrown when a token fails validation.
 */
public class InvalidTokenException extends RuntimeException {

	private static final long serialVersionUID = 0L;

	public InvalidTokenException(String msg) {
		super(msg);
	}

}
