/*
 * A CssValueItem of type FIXED that carries one non-empty css value string. The constructor
 * rejects null or empty text with IllegalArgumentException.
 */
package com.torberel.portal.design.versionsupport;

class FixedCssValueItem extends CssValueItem {
    final String cssValue;

    FixedCssValueItem(final String cssValue) {
        if ((cssValue == null) || (cssValue.length() == 0)) {
            throw new IllegalArgumentException("Invalid css value: \"" + cssValue + "\".");
        }
        this.cssValue = cssValue;
    }

    final int getType() {
        return FIXED;
    }

    String getCssValue() {
        return cssValue;
    }


    /**
     * For the value 10px this returns [Fix value | value: "10px"].
     */
    public String toString() {
        return new StringBuffer(64)
        .append("[Fix value | value: \"").append(getCssValue())
        .append("\"]")
        .toString();
    }
}
