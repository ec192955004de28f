/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. No version of the object asked for is recorded.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class ObjectVersionNotFoundException extends ChangeRecordingException {

    public ObjectVersionNotFoundException(String message) {
        super(message);
    }

    public ObjectVersionNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ObjectVersionNotFoundException(Throwable cause) {
        super(cause);
    }
}
