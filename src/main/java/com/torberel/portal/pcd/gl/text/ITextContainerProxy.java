package com.torberel.portal.pcd.gl.text;

import java.util.ResourceBundle;

import javax.naming.NamingException;

/**
 * Reads the texts of PCD objects that the text container of the application server keeps.
 */
public interface ITextContainerProxy {

  /**
   * The resource bundles of all locales of the given bundle of the given component.
   */
  public ResourceBundle[] getTexts(String componentName, String baseName) throws NamingException;

  /**
   * Both locales are passed as strings and the chain comes back as an array of strings.
   */
  public String[] computeLocaleChain(String locale, String masterLocale) throws NamingException;
}
