/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * The unique IDs a search of the in-memory store found.
 */
package com.sap.security.core.imp;

import com.sap.security.api.ISearchResult;
import java.util.Iterator;
import java.util.List;

public class SearchResult implements ISearchResult {
    private final List<String> ids;
    private final Iterator<String> iterator;

    SearchResult(List<String> ids) {
        this.ids = ids;
        this.iterator = ids.iterator();
    }

    public int size() {
        return ids.size();
    }

    /**
     * Always reports success in this stub; the real store can also report a search cut short by
     * size or time limits.
     */
    public int getState() {
        return SEARCH_RESULT_OK;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public Object next() {
        return iterator.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
