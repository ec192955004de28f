package com.torberel.portal.css.stylesheet;

/**
 * String constants shared by the stylesheet elements.
 */
public interface ICssConstants {

	/**
	 * Returned by lookups when a property or declaration has not been set.
	 */
	String EMPTY_STRING = "";

	String BLANK = " ";
}
