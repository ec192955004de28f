package com.torberel.portal.pcd.pl;

/**
 * HierarchyCoreObject class for objects belonging to the core of the PCD
 * hierarchy.
 */
class HierarchyCoreObject implements Cloneable {

    /**
     * Delta-link-state of the object.
     */
    int deltaLinkState;

    /**
     * Class of the object.
     */
    final String objectClass;

    /***************************************************************************
     * Creates an instance of <code>HierarchyCoreObject</code>.
     * 
     * @param deltaLinkState
     *            delta-link-state of object
     * @param objectClass
     *            class of the object
     **************************************************************************/
    HierarchyCoreObject(int deltaLinkState, String objectClass)
    {
        this.deltaLinkState = deltaLinkState;
        this.objectClass = objectClass;
    }

    /***************************************************************************
     * Returns a clone of this object.
     * 
     * @return clone of this object
     **************************************************************************/
    @Override
    public Object clone()
    {
        try
        {
            // This is a shallow copy; objectClass is an immutable String and deltaLinkState is a
            // primitive, so the clone shares no mutable state.
            return super.clone();
        } catch (CloneNotSupportedException e)
        {
            // This cannot happen because the class implements Cloneable.
            throw new PlRuntimeException("unexpected CloneNotSupportedException", e);
        }
    }

    /***************************************************************************
     * Returns the content of this object core in a printable form.
     * 
     * @return the content of this object core in a printable form
     **************************************************************************/
    @Override
    public String toString()
    {
        final StringBuffer strbuf = new StringBuffer();
        // The output starts with ";" so it can be appended straight after other field dumps.
        strbuf.append(";OBJECT_CLASS = ").append(objectClass);
        strbuf.append(";DELTA_LINK_STATE = ").append(deltaLinkState);
        return strbuf.toString();
    }

}
