package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSRule;

/**
 * A rule of a stylesheet, with comments before and after it.
 */
public interface ICSSRule extends CSSRule, ICommentableStyleSheetElement {
}
