package com.torberel.portal.css.stylesheet;

/**
 * The property name of a declaration.
 */
public interface ICSSProperty extends IStyleSheetElement {

	/**
	 * Sets the property name that getProperty returns.
	 */
	void setProperty(String cssProperty);

	String getProperty();
}
