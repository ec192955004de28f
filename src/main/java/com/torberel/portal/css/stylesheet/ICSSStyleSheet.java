/*
 * Joins the DOM stylesheet with factory methods for its own rules, declarations, selectors,
 * comments and values, so elements are made by the sheet they belong to.
 */
package com.torberel.portal.css.stylesheet;

import com.torberel.portal.css.stylesheet.serializer.ICSSSerializer;

import org.w3c.dom.css.CSSStyleSheet;

/**
 * A stylesheet document: it holds the rules and creates the elements that belong to it.
 */
public interface ICSSStyleSheet extends CSSStyleSheet, IStyleSheetElement {

	ICSSStyleRule createStyleRule();

	ICSSSingleDeclaration createSingleDeclaration();

	/**
	 * Builds a declaration straight from property text, value text and the important flag.
	 */
	ICSSSingleDeclaration createSingleDeclaration(String cssProperty, String cssValue, boolean isImportant);

	ICSSSelector createSelector(String selectorText);

	ICSSComment createComment(String comment);

	ICSSCharsetRule createCSSCharsetRule();

	ICSSValue createCssValue(String cssValue);

	ICSSPrimitiveValue createCssPrimitiveValue(String cssText);

	ICSSStyleDeclaration createCssStyleDeclaration();

	/**
	 * Takes a rule object, where the DOM insertRule takes rule text.
	 */
	int insertRule(ICSSRule rule, int index);

	ICSSSerializer getSerializer();
}
