/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * A user, group, role or account; attributes are string arrays by namespace and name.
 */
package com.sap.security.api;

public interface IPrincipal {
    String getUniqueID();

    String getUniqueName();

    String getDisplayName();

    String[] getAttribute(String namespace, String name);

    String[] getAttributeNames(String namespace);

    String[] getAttributeNamespaces();

    String getAttributeType(String namespace, String name);

    byte[] getBinaryAttribute(String namespace, String name);

    boolean refresh() throws UMException;
}
