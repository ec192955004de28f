/*
 * Declares one creation method per kind of stylesheet element, from a whole style rule built from
 * selector and declaration arrays down to a single value. Several take CSS text, while others
 * return an empty rule to be filled later.
 */
package com.torberel.portal.css.stylesheet;

/**
 * Creates the elements of one stylesheet.
 */
public interface IStyleSheetElementFactory {

	ICSSStyleRule createStyleRule(ICSSSelector[] selectors, ICSSSingleDeclaration[] declarations);

	ICSSCharsetRule createCSSCharsetRule(String encoding);

	ICSSFontFaceRule createCssFontFaceRule();

	ICSSImportRule createCssImportRule();

	ICSSMediaRule createCssMediaRule();

	ICSSPageRule createCssPageRule();

	ICSSValueList createCssValueList(String cssValue);

	ISGMLEndComment createSGMLEndComment();

	ISGMLStartComment createSGMLStartComment();

	ICSSSingleDeclaration createSingleDeclaration(String cssProperty, String cssValue, boolean isImportant);

	ICSSSelector createSelector(String selectorText);

	ICSSComment createComment(String comment);

	ICSSValue createCssValue(String cssValue);

	ICSSPrimitiveValue createCssPrimitiveValue(String cssText);

	ICSSStyleDeclaration createCssStyleDeclaration();

	/**
	 * Counterpart of createCSSCharsetRule(String) that takes no encoding.
	 */
	ICSSCharsetRule createCSSCharsetRule();
}
