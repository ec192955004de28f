/*
 * Adds setters to the DOM declaration block that take declaration objects instead of CSS text.
 */
package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSStyleDeclaration;

/**
 * The declaration block of a rule.
 */
public interface ICSSStyleDeclaration extends CSSStyleDeclaration, IStyleSheetElement {

	void setDeclaration(ICSSSingleDeclaration declaration);

	void setDeclarations(ICSSSingleDeclaration[] declarations);
}
