/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. No change operation has the key asked for.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class ChangeOperationNotFoundException extends ChangeRecordingException {

    public ChangeOperationNotFoundException(String message) {
        super(message);
    }

    public ChangeOperationNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeOperationNotFoundException(Throwable cause) {
        super(cause);
    }
}
