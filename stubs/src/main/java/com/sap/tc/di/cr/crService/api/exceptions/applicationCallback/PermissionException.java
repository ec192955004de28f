/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The application refuses the operation for lack of permission.
 */
package com.sap.tc.di.cr.crService.api.exceptions.applicationCallback;

public class PermissionException extends ApplicationCallbackException {

    public PermissionException(String message) {
        super(message);
    }

    public PermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    public PermissionException(Throwable cause) {
        super(cause);
    }
}
