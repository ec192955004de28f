package com.torberel.portal.css.stylesheet;

import org.w3c.dom.css.CSSPrimitiveValue;

/**
 * A value of a single token.
 */
public interface ICSSPrimitiveValue extends ICSSValue, CSSPrimitiveValue {
}
