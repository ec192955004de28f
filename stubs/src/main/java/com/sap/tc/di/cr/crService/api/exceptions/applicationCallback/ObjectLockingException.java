/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Objects that are locked (by another user, or by the application);
 * it names the objects whose locks failed and those whose locks were taken.
 */
package com.sap.tc.di.cr.crService.api.exceptions.applicationCallback;

import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;

import java.util.Collection;
import java.util.Collections;

public class ObjectLockingException extends ApplicationCallbackException {

    private final Collection<IObjectKey> failed;
    private final Collection<IObjectKey> succeeded;

    public ObjectLockingException(String message, Collection<IObjectKey> failed, Collection<IObjectKey> succeeded) {
        super(message);
        this.failed = failed;
        this.succeeded = succeeded;
    }

    public ObjectLockingException(String message) {
        this(message, Collections.<IObjectKey>emptyList(), Collections.<IObjectKey>emptyList());
    }

    public Collection<IObjectKey> getObjectWhereLockingFailed() {
        return failed;
    }

    public Collection<IObjectKey> getObjectWhereLockingSucceeded() {
        return succeeded;
    }
}
