package com.torberel.portal.css.stylesheet;

/**
 * Raised when a CSS text cannot be parsed.
 */
public class SyntaxException extends StyleSheetException {

	/**
	 * Always uses the DOM syntax error code, which is 12.
	 */
	public SyntaxException(String message) {
		super(SYNTAX_ERR, message);
	}
}
