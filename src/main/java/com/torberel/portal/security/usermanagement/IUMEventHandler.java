package com.torberel.portal.security.usermanagement;

/**
 * Tells observers of changes to users, groups and roles ("didCreateUser", "didUpdateGroup", ...).
 */
public interface IUMEventHandler {
    /**
     * Each registration names one namespace and one event, such as didCreateUser.
     */
    public void registerForEvent(String namespace, String eventName, IUMObserver observer);

    public void stop();
}
