/*
 * Typesafe enumeration of the two relation link kinds, HARD_LINK and SOFT_LINK. Each carries a
 * byte taken from a static counter during class initialization, and equality and hashing use that
 * byte.
 */
package com.torberel.portal.pcd.pl;

import java.io.Serializable;

public final class PlRelationLinkType implements Serializable {

    private static final long serialVersionUID = 1;

    /**
     * Declared before the constants, so it is 0 when they are built: HARD_LINK gets 0, SOFT_LINK
     * gets 1, and count() then returns 2.
     */
    private static byte count = 0;

    public static final PlRelationLinkType HARD_LINK = new PlRelationLinkType(
            count++);

    public static final PlRelationLinkType SOFT_LINK = new PlRelationLinkType(
            count++);

    protected byte value;

    
    private PlRelationLinkType(byte value) {
        this.value = value;
    }

    
    /**
     * Compares by value, so deserialized copies equal the constants; hashCode is by value
     * too and agrees.
     */
    @Override
    public boolean equals(Object other) {
        if (other != null && other instanceof PlRelationLinkType) {
            return value == ((PlRelationLinkType) other).value;
        } else {
            return false;
        }
    }

    
    @Override
    public int hashCode() {
        return value;
    }

    /**
     * Matches by value through equals, so a deserialized copy gets the same label as its constant.
     */
    public String getTypeInfo() {
        if (this.equals(HARD_LINK)) {
            return "HARD LINK";
        } else if (this.equals(SOFT_LINK)) {
            return "SOFT LINK";
        } else {
            throw new PlRuntimeException("no such type");
        }
    }

    public static byte count() {
        return count;
    }

}
