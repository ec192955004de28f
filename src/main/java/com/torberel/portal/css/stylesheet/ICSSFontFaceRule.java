package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSFontFaceRule;

/**
 * The @font-face rule.
 */
public interface ICSSFontFaceRule extends ICSSRuleWithDeclarations, CSSFontFaceRule {
}
