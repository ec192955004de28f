package com.torberel.portal.security.usermanagement;

/**
 * Told by the IUMEventHandler of an event it registered for, with the ID of the principal changed.
 */
public interface IUMObserver {
    /**
     * Receives the changed principal's ID, not the principal object.
     */
    public void update(String namespace, String eventName, String principalId);
}
