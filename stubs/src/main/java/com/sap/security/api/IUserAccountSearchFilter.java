/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public interface IUserAccountSearchFilter extends IPrincipalSearchFilter {
    void setLogonUid(String value, int operator, boolean caseSensitive);

    String getLogonUid();

    boolean isEmpty();
}
