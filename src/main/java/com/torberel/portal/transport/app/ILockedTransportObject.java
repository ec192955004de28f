package com.torberel.portal.transport.app;

/**
 * A transport object that can report whether it is locked and who holds the lock.
 */
public interface ILockedTransportObject extends ITransportObject {
    /**
     * Gets the locked attribute of the ITransportObject object
     *
     * @return   The locked value
     */
    public boolean isLocked();

    /**
    * Get name of locking instance currently holding the lock for this object
    * @return name of locking instance or null if no lock
    */
    public String getLockOwner();
}
