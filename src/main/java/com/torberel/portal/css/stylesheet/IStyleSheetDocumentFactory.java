package com.torberel.portal.css.stylesheet;

/**
 * Creates new stylesheet documents.
 */
public interface IStyleSheetDocumentFactory {

	/**
	 * The sheet returned acts as the factory for its own rules, selectors and declarations.
	 */
	ICSSStyleSheet getNewStyleSheetDocument();
}
