package com.torberel.portal.css.stylesheet;

/**
 * Keeps the selectors of a style rule.
 */
public interface ISelectorHandler {

	String getSelectorText();

	/**
	 * In SelectorHandler this appends to the selectors already held rather than replacing them.
	 */
	void setSelectorText(String selectorText);

	void appendSelector(String selectorText);

	void appendSelector(ICSSSelector selector);

	ICSSSelector item(int index);

	int getLength();
}
