package com.torberel.portal.navigation.obn;

/**
 * One entry of an object-based navigation menu.
 */
public interface IObjectBasedNavigationItem {

  /**
   * returns the navigation item title
   */
  public String getTitle();

  /**
   * returns the OnClick java script
   */
  public String getOnClick(String primaryKeyStructure, String data);

}
