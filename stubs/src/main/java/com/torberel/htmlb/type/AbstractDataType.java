package com.torberel.htmlb.type;

/**
 * Stand-in for the HTMLB data type of a table cell value.
 */
public abstract class AbstractDataType {
    public abstract void setValue(Object value);

    public abstract boolean isLocaleSpecific();

    public abstract String getValueAsString();
}
