package com.sap.tc.pcd.proxies.clusternotification;

/**
 * Base of the cluster notification failures: a message that cannot be sent or a listener that
 * cannot be registered.
 */
public class NotificationException extends Exception {
    public NotificationException() {
        super();
    }
    /**
     * Cause comes first and message second, the reverse of the Exception constructor it calls.
     */
    public NotificationException(Throwable optException, String optMessage) {
        super(optMessage, optException);
    }
    public NotificationException(String optMessage) {
        super(optMessage);
    }
}
