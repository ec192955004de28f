package com.torberel.portal.css.stylesheet;

/**
 * The SGML comment opener "<!--" that may stand in a stylesheet.
 */
public interface ISGMLStartComment extends ICSSUnknownRule {
}
