package com.torberel.portal.css.stylesheet;

/**
 * Entry point for new stylesheet documents.
 */
public class StyleSheetDocumentFactory {

	/**
	 * Each instance keeps one element factory, and every document it returns comes from it.
	 */
	private final IStyleSheetDocumentFactory factory = new StyleSheetElementFactoryImpl();

	/**
	 * Returns a new, empty stylesheet with the default serializer.
	 */
	public ICSSStyleSheet getNewStyleSheetDocument() {
		return factory.getNewStyleSheetDocument();
	}
}
