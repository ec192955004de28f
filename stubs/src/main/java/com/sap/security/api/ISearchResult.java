/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 * An iterator over the unique IDs that a search found, with its state.
 */
package com.sap.security.api;

import java.util.Iterator;

public interface ISearchResult extends Iterator {
    int SEARCH_RESULT_OK = 0;

    int size();

    int getState();
}
