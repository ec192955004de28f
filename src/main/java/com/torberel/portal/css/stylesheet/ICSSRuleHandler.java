package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRuleList;
/**
 * Keeps the ordered rules of a stylesheet.
 */
public interface ICSSRuleHandler {

	/**
	 * Inserts at the given position and returns an index, as the DOM insertRule does.
	 */
	int insertRule(String rule, int index);

	int insertRule(ICSSRule rule, int index);

	void deleteRule(int index);

	CSSRuleList getCssRules();

	int getLength();

	ICSSRule item(int index);
}
