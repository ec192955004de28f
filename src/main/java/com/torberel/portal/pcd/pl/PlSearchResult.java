package com.torberel.portal.pcd.pl;

/**
 * This class represents an element in the result set of a search method
 */
public final class PlSearchResult {
  private final PcdName name;
  private final String oclass;


  /**
   * Both values are stored as given; null is not rejected here.
   */
  public PlSearchResult(PcdName objectName, String objectClass) {
    name = objectName;
    oclass = objectClass;
  }

  /**
   * Returns the PcdName of the element of the search result.
   * @return The PcdName of the element of the search result.
   */
  public PcdName getName() {
    return name;
  }

  /**
   * Returns the object class of the element of the search result.
   * @return The object class of the element of the search result.
   */
  public String getObjectClass() {
    return oclass;
  }
}
