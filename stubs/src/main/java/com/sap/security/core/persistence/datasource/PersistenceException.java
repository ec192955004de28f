/*
 * Stand-in for the user-management API's core (com.sap.security.core.persistence.datasource), which no registry serves: only the members the project calls.
 */
package com.sap.security.core.persistence.datasource;

public class PersistenceException extends Exception {
    public PersistenceException(String message) {
        super(message);
    }
}
