package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRuleList;

/**
 * The rules of a stylesheet.
 */
public interface ICSSRuleList extends CSSRuleList {
}
