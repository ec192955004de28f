package com.torberel.portal.pcd.gl;

import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The results of the filter search that stands for the list of a filtered context, starting at
 * the given index. The results are PcdGlSearchResults named relative to the context.
 */
public class PcdFilterSearchResultEnumeration implements NamingEnumeration {

  private final Enumeration searchResults;

  public PcdFilterSearchResultEnumeration(Enumeration searchResults, PcdPersContext context, int fromIndex) {
    this.searchResults = searchResults;
    // The first fromIndex results are consumed here. A fromIndex past the end leaves an empty
    // enumeration, and zero or less skips nothing.
    for (int i = 0; i < fromIndex && searchResults.hasMoreElements(); i++) {
      searchResults.nextElement();
    }
  }

  public boolean hasMoreElements() {
    return searchResults.hasMoreElements();
  }

  public Object nextElement() {
    if (!searchResults.hasMoreElements()) {
      throw new NoSuchElementException();
    }
    return searchResults.nextElement();
  }

  public boolean hasMore() throws NamingException {
    return hasMoreElements();
  }

  public Object next() throws NamingException {
    return nextElement();
  }

  public void close() throws NamingException {
  }
}
