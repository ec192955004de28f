/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The session user may not do the call.
 */
package com.sap.tc.di.cr.crService.api.exceptions.humanReadable;

public class MissingAuthorizationException extends ChangeRecordingException {

    public MissingAuthorizationException(String message) {
        super(message);
    }

    public MissingAuthorizationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MissingAuthorizationException(Throwable cause) {
        super(cause);
    }
}
