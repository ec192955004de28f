package com.torberel.portal.pcd.pl;

import java.io.Serializable;

/**
 * This class represents the possible storage types as regards attribute
 * storage: group, user and original.
 * <p>
 * The Original type exists because of Locale support. There each
 * TextAttribute instance saves it's original locale, that is neither USER- nor
 * GROUP level. </p>
 */
public final class PlAttributeStorageType implements Serializable
{
    private static final long serialVersionUID = 1L;

    private static final int NUMBER_OF_TYPES = 3;

    /**
     * Never incremented, so count() always returns 0.
     */
    private static byte count = 0;

    /** All storage type objects. */
    private static PlAttributeStorageType[] all =
        new PlAttributeStorageType[NUMBER_OF_TYPES];

    /** storage type representing a group attribute. */
    private static final int VALUE_GROUP = 0;
    public static final PlAttributeStorageType GROUP =
        new PlAttributeStorageType((byte) VALUE_GROUP, "group");

    /** storage type representing a user attribute. */
    public static final int VALUE_USER = 1;
    public static final PlAttributeStorageType USER =
        new PlAttributeStorageType((byte) VALUE_USER, "user");

    /** storage type representing textual default locale. */
    private static final int VALUE_ORIGINAL = 2;
    public static final PlAttributeStorageType ORIGINAL =
        new PlAttributeStorageType((byte) VALUE_ORIGINAL, "original");

    /** object value. */
    private int value;

    /** name. */
    private String name;

    private PlAttributeStorageType(byte value, String name)
    {
        this.value = value;
        // Registers the instance under its value for getType(int); the table is allocated before
        // the constants, which this depends on.
        all[value] = this;
        this.name = name;
    }

    public int getValue()
    {
        return value;
    }

    /** translate an aByte into a storage type object. */
    public static PlAttributeStorageType getType(int byteVal)
    {
        // No range check: a value outside 0..2 throws ArrayIndexOutOfBoundsException.
        return all[byteVal];
    }

    /**
     * translate a storage type string into a storage type object.
     */
    public static PlAttributeStorageType getType(String value)
    {
        // Matching ignores case; null and unknown strings fall back to USER.
        if (GROUP.getName().equalsIgnoreCase(value))
        {
            return GROUP;
        }
        else if (ORIGINAL.getName().equalsIgnoreCase(value))
        {
            return ORIGINAL;
        }
        return USER;
    }

    public boolean equals(Object other)
    {
        if ((other == null) || !(other instanceof PlAttributeStorageType))
        {
            return false;
        }
        // Equality is by value, so deserialized copies equal the constants.
        return value == ((PlAttributeStorageType) other).value;
    }

    public int hashCode()
    {
        // Hash by value, consistent with equals.
        return value;
    }

    /** will return "group", "user" or "original". */
    public String getName()
    {
        return name;
    }

    /** will return "group", "user" or "original". */
    public String toString()
    {
        return getName();
    }

    public static byte count()
    {
        return count;
    }
}
