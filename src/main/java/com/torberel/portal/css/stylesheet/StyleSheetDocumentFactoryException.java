package com.torberel.portal.css.stylesheet;

/**
 * Raised when a new stylesheet document cannot be set up.
 */
public class StyleSheetDocumentFactoryException extends RuntimeException {

	/**
	 * Carries only a message and has no constructor that takes a cause.
	 */
	public StyleSheetDocumentFactoryException(String message) {
		super(message);
	}
}
