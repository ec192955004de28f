/*
 * Supplies a ResourceBundle for a requested Locale.
 */
package com.torberel.portal.prt.registry.runtime;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract interface IResourceBundleProvider
{
  /**
   * A fresh String instance, so == tells it apart from every literal empty string.
   */
  public static final String MISSING_RESOURCE = new String();

  public abstract ResourceBundle getResourceBundle(Locale aLocale);
}
