package com.torberel.portal.navigation.obn;

import com.torberel.htmlb.enums.DataType;
import com.torberel.htmlb.type.AbstractDataTypeExt;

/**
 * Table data type that shows a title and carries object-based navigation data.
 */
public class ObnDataType extends AbstractDataTypeExt {

    /**
     * Title is what the cell shows; col and value travel with it for navigation.
     */
    private String title;
    private String col;
    private String value;

    public ObnDataType(String title, String col, String value) {
        this.title = title;
        this.col = col;
        this.value = value;
    }

    /**
     * Ignored, so the fields are fixed at construction.
     */
    public void setValue(Object value) {

    }

    public boolean isLocaleSpecific() {
        return false;
    }

    /**
     * No extended type is given; callers must accept null.
     */
    public DataType getTypeExt() {
        return null;
    }

    /**
     * Shows the title, not the value.
     */
    public String getValueAsString() {
        return this.title;
    }

    /**
     * @return Returns the col.
     */
    public String getCol() {
        return col;
    }

    /**
     * @return Returns the value.
     */
    public String getValue() {
        return value;
    }
}
