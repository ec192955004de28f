/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. No change list has the key asked for.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class ChangeListNotFoundException extends ChangeRecordingException {

    public ChangeListNotFoundException(String message) {
        super(message);
    }

    public ChangeListNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeListNotFoundException(Throwable cause) {
        super(cause);
    }
}
