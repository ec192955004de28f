/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * A principal opened for change: changes are kept until save() and commit().
 */
package com.sap.security.api;

public interface IPrincipalMaint extends IPrincipal {
    boolean setAttribute(String namespace, String name, String[] values);

    boolean setDisplayName(String displayName) throws UMException;

    boolean isModified();

    void save() throws UMException;

    void commit() throws UMException;

    void rollback();
}
