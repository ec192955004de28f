package com.torberel.portal.pcd.gl;

import java.util.Locale;

/**
 * A text with its locale.
 */
public interface ILocaleTextPair {

  /**
   * Read-only: neither the locale nor the text has a setter here.
   */
  public Locale getLocale();

  public String getText();
}
