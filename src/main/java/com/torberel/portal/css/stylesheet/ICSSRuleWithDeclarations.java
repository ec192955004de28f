package com.torberel.portal.css.stylesheet;

/**
 * A rule that holds a block of declarations.
 */
public interface ICSSRuleWithDeclarations extends ICSSRule {

	/**
	 * Style, page and font-face rules share this declaration block.
	 */
	ICSSStyleDeclaration getStyleDeclaration();
}
