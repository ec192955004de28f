package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSStyleRule;

/**
 * A style rule: selectors and a block of declarations.
 */
public interface ICSSStyleRule extends ICSSRuleWithDeclarations, CSSStyleRule {

	/**
	 * Merges into the block, and a property that is already set is replaced.
	 */
	void appendDeclaration(ICSSSingleDeclaration declaration);

	ISelectorHandler getSelectorHandler();
}
