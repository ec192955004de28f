/*
 * Defines a fixed set of named caching levels and maps textual names onto them; each instance only
 * carries the label that toString returns.
 */
package com.torberel.portal.prt.component;

import java.io.Serializable;

// ----------------------------------------------------------------------
// CLASS CachingLevel
// ----------------------------------------------------------------------

/**
 * Caching levels e.g. for aggregation of content <br>
 */
public class CachingLevel implements Serializable {
  //--------------------------------------------------------------

  public CachingLevel(String level) {
    mm_level = level;
  }

  //--------------------------------------------------------------

  public static CachingLevel parse(String name) {
    // Matching is exact and case-sensitive: "Component" or "Shared" give SHARED, "Context" or
    // "User" give USER, and anything else, e.g. "shared", gives NONE. A null name throws
    // NullPointerException. It never returns COMPONENT or CONTEXT, which are separate objects, and
    // no equals override is defined.
    if (name.equals("Component") || name.equals("Shared"))
      return SHARED;
    else if (name.equals("Context") || name.equals("User"))
      return USER;
    else if (name.equals("Session"))
      return SESSION;
    else if (name.equals("None"))
      return NONE;
    else
      return NONE;
  }

  //--------------------------------------------------------------

  public String toString() {
    // Returns the constructor label, so COMPONENT prints "Shared" and CONTEXT prints "User".
    return mm_level;
  }

  //--------------------------------------------------------------

  private String mm_level;

  //--------------------------------------------------------------

  public static final CachingLevel
    COMPONENT = new CachingLevel("Shared"),
    CONTEXT = new CachingLevel("User"),

    USER = new CachingLevel("User"),
    SHARED = new CachingLevel("Shared"),
    SESSION = new CachingLevel("Session"),
    NONE = new CachingLevel("None");
}
