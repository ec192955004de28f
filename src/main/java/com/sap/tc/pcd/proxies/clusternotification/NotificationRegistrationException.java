/*
 * Signals a refused listener registration; NotificationMessenger.registerMessageListener throws it
 * when the ID is already taken or the listener is null.
 */
package com.sap.tc.pcd.proxies.clusternotification;

public class NotificationRegistrationException extends NotificationException {
    public NotificationRegistrationException() {
        super();
    }
    public NotificationRegistrationException(Throwable optException, String optMessage) {
        super(optException, optMessage);
    }
    public NotificationRegistrationException(String optMessage) {
        super(optMessage);
    }
}
