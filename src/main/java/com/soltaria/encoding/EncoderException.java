package com.soltaria.encoding;

/**
 * Raised when a string can't be encoded or decoded.
 */
public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	public EncoderException(String message) {
		super(message);
	}

	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}
}
