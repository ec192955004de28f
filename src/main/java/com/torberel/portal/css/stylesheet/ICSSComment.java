package com.torberel.portal.css.stylesheet;

/**
 * A comment between the rules of a stylesheet.
 */
public interface ICSSComment extends ICSSUnknownRule {

	/**
	 * A comment is held among the rules as an unknown rule, and this gives its text.
	 */
	String getComment();
}
