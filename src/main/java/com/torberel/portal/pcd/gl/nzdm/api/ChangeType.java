package com.torberel.portal.pcd.gl.nzdm.api;

/**
 * Enum ChangeType.
 * <p>
 * This enum defines the possible types for a portal data change event.
 * 
 */
public final class ChangeType
{

    /* Regular enum values and ordinals. */

    public static final char ID_INSERT = 'i';
    public static final char ID_UPDATE = 'u';
    public static final char ID_DELETE = 'd';
    public static final char ID_GENERIC = 'g';

    /**
     * Instances are only ever created here, so equals can compare by identity.
     */
    public static final ChangeType INSERT = new ChangeType(ID_INSERT);
    public static final ChangeType UPDATE = new ChangeType(ID_UPDATE);
    public static final ChangeType DELETE = new ChangeType(ID_DELETE);
    public static final ChangeType GENERIC = new ChangeType(ID_GENERIC);

    /* Enum names. */

    private static final String NAME_INSERT = "insert";
    private static final String NAME_UPDATE = "update";
    private static final String NAME_DELETE = "delete";
    private static final String NAME_GENERIC = "generic";

    /* String values of the enum IDs. */

    private static final String IDS_INSERT = Character.toString(ID_INSERT);
    private static final String IDS_UPDATE = Character.toString(ID_UPDATE);
    private static final String IDS_DELETE = Character.toString(ID_DELETE);
    private static final String IDS_GENERIC = Character.toString(ID_GENERIC);

    // Keep this field below all other constants!
    private static final ChangeType[] VALUES = { INSERT, UPDATE, DELETE, GENERIC };

    /* Other members. */

    // The type ID for DB marshalling.
    private final char typeID;

    /* Enum-like methods. */

    public static ChangeType fromID(final char id) throws IllegalArgumentException
    {
        // Inverse of getID; any other character throws IllegalArgumentException.
        switch (id)
        {
            case ID_INSERT:
                return INSERT;
            case ID_UPDATE:
                return UPDATE;
            case ID_DELETE:
                return DELETE;
            case ID_GENERIC:
                return GENERIC;
            default:
                throw new IllegalArgumentException("Invalid change type: " + id);
        }
    }

    public static ChangeType fromString(final String type) throws IllegalArgumentException
    {
        // Depends on default toString implementation to generate unique
        // String values!
        for (int i = 0; i < VALUES.length; i++)
        {
            final ChangeType next = VALUES[i];
            // Matches the lower-case names such as "update", not the one-character IDs; a null
            // type throws NullPointerException.
            if (type.equals(next.toString()))
            {
                return next;
            }
        }
        throw new IllegalArgumentException("Invalid change type: " + type);
    }

    private ChangeType(final char typeID)
    {
        this.typeID = typeID;
    }

    @Override
    public boolean equals(final Object obj)
    {
        return (this == obj);
    }

    @Override
    public int hashCode()
    {
        // The char ID widens to an int, for example 'u' gives 117.
        return this.typeID;
    }

    /**
     * Returns the character ID of this change type.
     */
    public char getID()
    {
        return this.typeID;
    }

    /**
     * Returns the String representation of the character ID, i.e. a String
     * which consists only of the character ID.
     */
    public String getIDString()
    {
        // Returns the cached one-character strings, so no new String is created on each call.
        switch (this.typeID)
        {
            case ID_INSERT:
                return IDS_INSERT;
            case ID_UPDATE:
                return IDS_UPDATE;
            case ID_DELETE:
                return IDS_DELETE;
            case ID_GENERIC:
                return IDS_GENERIC;
            default:
                throw new IllegalStateException("Undefined change type ID: " + this.typeID);
        }
    }

    @Override
    public String toString()
    {
        switch (this.typeID)
        {
            case ID_INSERT:
                return NAME_INSERT;
            case ID_UPDATE:
                return NAME_UPDATE;
            case ID_DELETE:
                return NAME_DELETE;
            case ID_GENERIC:
                return NAME_GENERIC;
            default:
                throw new IllegalStateException("Undefined change type ID: " + this.typeID);
        }
    }

}
