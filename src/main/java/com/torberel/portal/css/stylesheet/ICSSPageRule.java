package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSPageRule;

/**
 * The @page rule.
 */
public interface ICSSPageRule extends ICSSRuleWithDeclarations, CSSPageRule {
}
