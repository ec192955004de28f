package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSImportRule;

/**
 * The @import rule.
 */
public interface ICSSImportRule extends ICSSRule, CSSImportRule {
}
