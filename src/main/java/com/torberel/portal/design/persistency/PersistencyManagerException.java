/*
 * Unchecked error for persistency managers, since PersistencyManager's constructor throws it
 * without declaring it; each constructor passes its message and cause to the superclass.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.PortalDesignException;

public class PersistencyManagerException extends PortalDesignException {
    public PersistencyManagerException() {
        super();
    }

    public PersistencyManagerException(String message) {
        super(message);
    }

    public PersistencyManagerException(String message, Exception ex) {
        super(message, ex);
    }
}
