/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The change list is not in the state the call needs.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class InvalidChangelistStateException extends ChangeRecordingException {

    public InvalidChangelistStateException(String message) {
        super(message);
    }

    public InvalidChangelistStateException(String message, Throwable cause) {
        super(message, cause);
    }

    public InvalidChangelistStateException(Throwable cause) {
        super(cause);
    }
}
