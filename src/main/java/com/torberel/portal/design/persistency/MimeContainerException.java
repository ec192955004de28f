/*
 * Raised by the node and container constructors when a path is missing or is of the wrong kind.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.PortalDesignException;

class MimeContainerException extends PortalDesignException {

    MimeContainerException() {
        super();
    }

    MimeContainerException(String message) {
        super( message);
    }
}
