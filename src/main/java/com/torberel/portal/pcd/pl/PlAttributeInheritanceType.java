package com.torberel.portal.pcd.pl;

import java.io.Serializable;

/**
 * This class represents the possible settings as regards attribute inheritance
 * . The 2 possible inheritance types are represented by the static objects
 * <ul>
 * <li> FINAL
 * <li> NON_FINAL (default)
 * </ul> These settings specify, whether an attribute can be overridden in a
 * derived object or not.
 */
public final class PlAttributeInheritanceType implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Sizes the lookup table; it must stay above the largest VALUE_ constant or the constructor's
     * table write fails.
     */
    private static final int NUMBER_OF_TYPES = 2;

    /** All inheritance type objects. */
    private static PlAttributeInheritanceType[] all =
        new PlAttributeInheritanceType[NUMBER_OF_TYPES];

    public static final int VALUE_FINAL = 0;
    public static final int VALUE_NON_FINAL = 1;

    /** inheritance type that is final. */
    public static final PlAttributeInheritanceType FINAL =
        new PlAttributeInheritanceType((byte) VALUE_FINAL, "final");

    /** inheritance type that is non final. */
    public static final PlAttributeInheritanceType NON_FINAL =
        new PlAttributeInheritanceType((byte) VALUE_NON_FINAL, "non final");

    /** default inheritance type. */
    public static final PlAttributeInheritanceType DEFAULT = NON_FINAL;

    /** object value. */
    private int value;

    /** name. */
    private String name;

    private PlAttributeInheritanceType(byte value, String name)
    {
        this.value = value;
        // Registers the instance under its value so getType(int) can return the shared constant;
        // the table is allocated before the constants, which this depends on.
        all[value] = this;
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    /** Translates an aByte into an attribute inheritance type object. */
    public static PlAttributeInheritanceType getType(int byteVal)
    {
        // No range check: a value outside 0..1 throws ArrayIndexOutOfBoundsException.
        return all[byteVal];
    }

    /** Translates a string to final or non final. */
    public static PlAttributeInheritanceType getType(String name)
    {
        // Only the exact uppercase "FINAL" maps to FINAL; null, "final" or any other text yields
        // NON_FINAL.
        if ("FINAL".equals(name))
        {
            return FINAL;
        }
        else
        {
            return NON_FINAL;
        }
    }

    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof PlAttributeInheritanceType))
        {
            return false;
        }
        // Equality is by value alone, so a deserialized copy equals the shared constant.
        return value == ((PlAttributeInheritanceType) other).value;
    }

    public int hashCode()
    {
        // Hash by value, consistent with equals.
        return value;
    }

    /**
     * Will return "final" or "non final".
     */
    public String getName()
    {
        return name;
    }

    /**
     * Will return "final" or "non final".
     */
    public String toString()
    {
        return getName();
    }
}
