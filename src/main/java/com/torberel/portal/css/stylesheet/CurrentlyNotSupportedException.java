package com.torberel.portal.css.stylesheet;

/**
 * Raised by the members of the DOM interfaces that this implementation does not offer.
 */
public class CurrentlyNotSupportedException extends StyleSheetException {

	/**
	 * The code is always NOT_SUPPORTED_ERR; callers supply only the message.
	 */
	public CurrentlyNotSupportedException(String message) {
		super(NOT_SUPPORTED_ERR, message);
	}
}
