/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A failure of the application's callback.
 */
package com.sap.tc.di.cr.crService.api.exceptions.applicationCallback;

import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;

public class ApplicationCallbackException extends ChangeRecordingException {

    public ApplicationCallbackException(String message) {
        super(message);
    }

    public ApplicationCallbackException(String message, Throwable cause) {
        super(message, cause);
    }

    public ApplicationCallbackException(Throwable cause) {
        super(cause);
    }
}
