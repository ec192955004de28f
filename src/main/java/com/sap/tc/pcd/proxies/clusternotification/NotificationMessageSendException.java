/*
 * Signals that a notification broadcast failed; NotificationMessenger.sendMessage throws it
 * wrapping the underlying cluster or I/O exception with a message.
 */
package com.sap.tc.pcd.proxies.clusternotification;

public class NotificationMessageSendException extends NotificationException {
    public NotificationMessageSendException() {
        super();
    }
    public NotificationMessageSendException(Throwable optException, String optMessage) {
        super(optException, optMessage);
    }
    public NotificationMessageSendException(String optMessage) {
        super(optMessage);
    }
}
