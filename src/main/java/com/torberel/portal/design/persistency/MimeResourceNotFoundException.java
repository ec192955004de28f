/*
 * Persistency exception for a mime resource that was not found, with or without a message.
 */
package com.torberel.portal.design.persistency;

public class MimeResourceNotFoundException extends PersistencyManagerException {

    public MimeResourceNotFoundException() {
        super();
    }

    public MimeResourceNotFoundException(String message) {
        super(message);
    }
}
