/*
 * Stores dependencies in a hash set. Each dependency is a URL, an integer type and an optional
 * object class. Callers fill the set through the addDependency overloads and read it back through
 * one iterator.
 */
package com.torberel.portal.transport;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Basic implementation of a {@link IDependenciesDescriptor} interface. It stores {@link IDependency} objects in a
 * {@link Set}.
 */
public class BasicDependenciesDescriptor implements IDependenciesDescriptor {

  /**
   * Fields are set only in the constructor. Equality stays Object identity, so two instances with
   * equal fields are separate set members.
   */
  public static class BasicDependency implements IDependency {

    private String url;
    private int type;
    private String objectClass;

    public BasicDependency(String aUrl, int aDependencyType, String aObjectClass) {
      url = aUrl;
      type = aDependencyType;
      objectClass = aObjectClass;
    }

    public int getDependencyType() {
      return type;
    }

    public String getObjectClass() {
      return objectClass;
    }

    public String getObjectUrl() {
      return url;
    }

  }

  protected Set dependencies = new HashSet();

  public BasicDependenciesDescriptor() {
  }

  public boolean addDependency(String aUrl) {
    return addDependency(aUrl, 1, null);
  }

  public boolean addDependency(String aUrl, int aDependencyType) {
    return addDependency(aUrl, aDependencyType, null);
  }

  public boolean addDependency(String aUrl, int aDependencyType, String aObjectClass) {
    // Each call builds a new object, so add returns true even for a repeated URL, and the
    // duplicate is kept.
    return dependencies.add(new BasicDependency(aUrl, aDependencyType, aObjectClass));
  }

  /**
   * The iterator walks the live set in no fixed order. Adding during iteration may throw
   * ConcurrentModificationException.
   */
  public Iterator getDependencies() {
    return dependencies.iterator();
  }

}
