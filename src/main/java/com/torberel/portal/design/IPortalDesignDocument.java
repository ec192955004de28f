package com.torberel.portal.design;

/**
 * Represents a design document.
 */
public interface IPortalDesignDocument {
    /**
     * Determines whether the there is anything that has modified the object
     * after referencing it the last time.<br>
     * Use <code>forceModified()</code> to simulate a modification of the object.
     * @return whether this object or anything related to it, was modified after referencing it the last time.
     */
    boolean hasModified();
}
