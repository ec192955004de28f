/*
 * Defines a fixed set of column types as constants of a final class with a private constructor.
 * Each constant has a one-character ID used for DB marshalling and a display name returned by
 * toString. fromID and fromString map an ID or a name back to the shared constant, and values()
 * lists the constants in declaration order. Because only these instances exist, equals is identity
 * and hashCode is the ID character; ColumnWrapper relies on that identity check to match a
 * caller's requested type.
 */
package com.torberel.portal.pcd.gl.nzdm.api;

/**
 * Enum DataType.
 * <p>
 * This enum defines possible types for portal database columns.
 * 
 */
public final class DataType
{

    /* Regular enum values and ordinals. */

    public static final char ID_BYTE = 'b';
    /**
     * IDs are case-sensitive, and several differ only in case: 'd' is DOUBLE while 'D' is DATE,
     * 'b' is BYTE while 'B' is BYTES, and 's' is SHORT while 'S' is STRING.
     */
    public static final char ID_SHORT = 's';
    public static final char ID_INT = 'i';
    public static final char ID_LONG = 'l';
    public static final char ID_FLOAT = 'f';
    public static final char ID_DOUBLE = 'd';
    public static final char ID_DATE = 'D';
    public static final char ID_TIME = 'T';
    public static final char ID_TIMESTAMP = 'Z';
    public static final char ID_STRING = 'S';
    public static final char ID_BYTES = 'B';

    /**
     * These eleven constants are the only instances the class creates, which is what lets equals
     * compare by identity.
     */
    public static final DataType BYTE = new DataType(ID_BYTE);
    public static final DataType SHORT = new DataType(ID_SHORT);
    public static final DataType INT = new DataType(ID_INT);
    public static final DataType LONG = new DataType(ID_LONG);
    public static final DataType FLOAT = new DataType(ID_FLOAT);
    public static final DataType DOUBLE = new DataType(ID_DOUBLE);
    public static final DataType DATE = new DataType(ID_DATE);
    public static final DataType TIME = new DataType(ID_TIME);
    public static final DataType TIMESTAMP = new DataType(ID_TIMESTAMP);
    public static final DataType STRING = new DataType(ID_STRING);
    public static final DataType BYTES = new DataType(ID_BYTES);

    /* Enum names. */

    private static final String NAME_BYTE = "byte";
    /**
     * Names must stay distinct because fromString returns the first constant whose name matches.
     * They are case-sensitive too, with "Date" rather than "date".
     */
    private static final String NAME_SHORT = "short";
    private static final String NAME_INT = "int";
    private static final String NAME_LONG = "long";
    private static final String NAME_FLOAT = "float";
    private static final String NAME_DOUBLE = "double";
    private static final String NAME_DATE = "Date";
    private static final String NAME_TIME = "Time";
    private static final String NAME_TIMESTAMP = "Timestamp";
    private static final String NAME_STRING = "String";
    private static final String NAME_BYTES = "byte[]";

    /* Other instance fields. */

    // The type ID for DB marshalling.
    private final char typeID;

    /* Enum-like methods. */

    /**
     * Returns an array containing the constants of this enum type, in the order
     * they are declared.
     */
    public static DataType[] values()
    {
        // A new array is built on each call, so callers can change it without affecting later
        // calls or fromString.
        return new DataType[] { BYTE, SHORT, INT, LONG, FLOAT, DOUBLE, DATE, TIME, TIMESTAMP, STRING, BYTES };
    }

    public static DataType fromID(final char id) throws IllegalArgumentException
    {
        // For example, fromID('Z') gives TIMESTAMP; any character outside the eleven IDs throws
        // IllegalArgumentException.
        switch (id)
        {
            case ID_BYTE:
                return BYTE;
            case ID_SHORT:
                return SHORT;
            case ID_INT:
                return INT;
            case ID_LONG:
                return LONG;
            case ID_FLOAT:
                return FLOAT;
            case ID_DOUBLE:
                return DOUBLE;
            case ID_DATE:
                return DATE;
            case ID_TIME:
                return TIME;
            case ID_TIMESTAMP:
                return TIMESTAMP;
            case ID_STRING:
                return STRING;
            case ID_BYTES:
                return BYTES;
            default:
                throw new IllegalArgumentException("Invalid change type: " + id);
        }
    }

    /**
     * Returns the type corresponding to the given string representation of an
     * enum value.
     */
    public static DataType fromString(final String type) throws IllegalArgumentException
    {
        // Depends on default toString implementation to generate unique
        // String values!
        final DataType[] types = values();
        // A linear scan that compares against toString: "Date" gives DATE, "date" throws
        // IllegalArgumentException, and a null argument throws NullPointerException from
        // type.equals.
        for (int i = 0; i < types.length; i++)
        {
            final DataType next = types[i];
            if (type.equals(next.toString()))
            {
                return next;
            }
        }
        throw new IllegalArgumentException("Invalid change type: " + type);
    }

    private DataType(final char typeID)
    {
        this.typeID = typeID;
    }

    /* Object overrides. */

    @Override
    public boolean equals(final Object obj)
    {
        // Identity is enough because the constructor is private and only the constants exist.
        return (this == obj);
    }

    @Override
    public int hashCode()
    {
        // The char widens to its code, so INT, with ID 'i', hashes to 105.
        return this.typeID;
    }

    @Override
    public String toString()
    {
        switch (this.typeID)
        {
            case ID_BYTE:
                return NAME_BYTE;
            case ID_SHORT:
                return NAME_SHORT;
            case ID_INT:
                return NAME_INT;
            case ID_LONG:
                return NAME_LONG;
            case ID_FLOAT:
                return NAME_FLOAT;
            case ID_DOUBLE:
                return NAME_DOUBLE;
            case ID_DATE:
                return NAME_DATE;
            case ID_TIME:
                return NAME_TIME;
            case ID_TIMESTAMP:
                return NAME_TIMESTAMP;
            case ID_STRING:
                return NAME_STRING;
            case ID_BYTES:
                return NAME_BYTES;
            default:
                throw new IllegalStateException("Undefined data type ID: " + this.typeID);
        }
    }

    /* Other instance methods. */

    /**
     * Returns the character ID of this data type.
     */
    public char getID()
    {
        // Returns the marshalling ID that fromID turns back into this constant.
        return this.typeID;
    }

}
