package com.torberel.portal.css.stylesheet.serializer;

/**
 * Raised when a stylesheet serializer cannot be created.
 */
public class SerializerException extends RuntimeException {

	/**
	 * Keeps the underlying failure as the cause.
	 */
	public SerializerException(String message, Throwable cause) {
		super(message, cause);
	}
}
