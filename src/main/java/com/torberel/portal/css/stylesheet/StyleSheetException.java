package com.torberel.portal.css.stylesheet;

import org.w3c.dom.DOMException;

/**
 * Raised by the stylesheet elements, with a DOM exception code such as 1 (index out of range)
 * or 3 (hierarchy request).
 */
public class StyleSheetException extends DOMException {

	/**
	 * The code is passed to DOMException as given, so any short value is accepted.
	 */
	public StyleSheetException(short code, String message) {
		super(code, message);
	}
}
