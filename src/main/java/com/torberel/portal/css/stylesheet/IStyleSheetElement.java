package com.torberel.portal.css.stylesheet;

/**
 * An element of a stylesheet object tree: it knows its owner stylesheet and its parent.
 */
public interface IStyleSheetElement {

	IStyleSheetElement getParentElement();

	/**
	 * Declarations, rules and selector handlers create their parts and produce their text through
	 * this sheet.
	 */
	ICSSStyleSheet getOwnerStyleSheet();

	void setParentElement(IStyleSheetElement parentElement);
}
