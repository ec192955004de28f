/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * One condition of a search filter.
 */
package com.sap.security.api;

public interface ISearchAttribute {
    int EQUALS_OPERATOR = 0;
    int LIKE_OPERATOR = 1;

    String getAttributeNameSpace();

    String getAttributeName();

    String getAttributeValue();

    int getOperator();

    boolean isCaseSensitive();
}
