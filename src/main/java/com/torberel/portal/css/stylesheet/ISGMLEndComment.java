package com.torberel.portal.css.stylesheet;

/**
 * The SGML comment closer "-->" that may stand in a stylesheet.
 */
public interface ISGMLEndComment extends ICSSUnknownRule {
}
