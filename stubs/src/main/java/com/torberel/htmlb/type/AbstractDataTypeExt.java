package com.torberel.htmlb.type;

import com.torberel.htmlb.enums.DataType;

/**
 * Stand-in for the HTMLB data type that names its extended type.
 */
public abstract class AbstractDataTypeExt extends AbstractDataType {
    public abstract DataType getTypeExt();
}
