/*
 * Stand-in for the user-management API's core (com.sap.security.core.persistence.datasource.imp), which no registry serves: only the members the project calls.
 * Unique-ID handling of the data sources.
 */
package com.sap.security.core.persistence.datasource.imp;

import com.sap.security.core.persistence.datasource.PersistenceException;

public class DataSourceBaseImplementation {
    /** Splits "TYPE.DATASOURCE.id" into its three parts. */
    public static String[] staticSplitPrincipalDatabagID(String id) throws PersistenceException {
        String[] parts = id.split("\\.", 3);
        if (parts.length != 3) {
            throw new PersistenceException("Not a principal ID: " + id);
        }
        return parts;
    }
}
