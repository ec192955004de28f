/*
 * Stand-in for the user-management API (com.sap.security.api.umap.system), which no registry serves: only the members the project calls.
 * A source of back-end systems, by alias.
 */
package com.sap.security.api.umap.system;

import java.util.Enumeration;

public interface ISystemLandscapeWrapper {
    ISystemLandscapeObject getSystemByAlias(String alias) throws ExceptionInImplementationException;

    Enumeration getAllAliases() throws ExceptionInImplementationException;
}
