package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSMediaRule;

/**
 * The @media rule.
 */
public interface ICSSMediaRule extends ICSSRule, CSSMediaRule {
}
