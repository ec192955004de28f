/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A failed change-recording call.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class ChangeRecordingException extends Exception {

    public ChangeRecordingException(String message) {
        super(message);
    }

    public ChangeRecordingException(String message, Throwable cause) {
        super(message, cause);
    }

    public ChangeRecordingException(Throwable cause) {
        super(cause);
    }
}
