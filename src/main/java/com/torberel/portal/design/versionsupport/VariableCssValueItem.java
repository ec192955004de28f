package com.torberel.portal.design.versionsupport;

/**
 * Variable CSS value, type 2: the value of another parameter, given by parameter id and browser
 * id, is taken in its place.
 */
class VariableCssValueItem extends CssValueItem {

    final String parameterId;

    final String browserId;

    /**
     * Neither id is checked for null here; toString then shows null inside the quotes.
     */
    VariableCssValueItem(final String parameterId, final String browserId) {
        this.parameterId = parameterId;
        this.browserId = browserId;
    }

    /**
     * Final, so a subclass cannot report a type other than VARIABLE.
     */
    final int getType() {
        return VARIABLE;
    }

    String getParameterId() {
        return parameterId;
    }

    String getBrowserId() {
        return browserId;
    }

    public String toString() {
        return new StringBuffer(64)
        .append("[Variable value | parameter: \"").append(getParameterId())
        .append("\", browser: \"").append(getBrowserId())
        .append("\"]")
        .toString();
    }
}
