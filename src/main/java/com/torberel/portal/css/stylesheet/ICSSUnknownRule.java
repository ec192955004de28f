package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSUnknownRule;

/**
 * A rule this implementation does not parse, kept as text.
 */
public interface ICSSUnknownRule extends ICSSRule, CSSUnknownRule {
}
