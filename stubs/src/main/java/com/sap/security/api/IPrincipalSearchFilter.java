/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * Conditions on attributes, joined by AND or OR (the search method).
 */
package com.sap.security.api;

public interface IPrincipalSearchFilter {
    int SEARCHMETHOD_AND = 0;
    int SEARCHMETHOD_OR = 1;

    void setSearchAttribute(String namespace, String name, String value, int operator, boolean caseSensitive);

    String[] getSearchAttributes(String namespace, String name);

    String[] getSearchAttributeNames(String namespace);

    String[] getSearchNamespaces();

    void setSearchMethod(int method);

    int getSearchMethod();

    int getElementSize();

    ISearchAttribute getSearchElementAt(int index);

    void setDisplayName(String value, int operator, boolean caseSensitive);

    String getDisplayName();

    void clear();
}
