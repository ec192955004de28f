package com.sap.portal.pcd.cr;

import java.util.Locale;

/**
 * A text in one locale, such as the caption of a change operation.
 */
public class TextLocalePair {

  /**
   * Both fields are final, so a pair never changes after construction.
   */
  private final String text;

  private final Locale locale;

  public TextLocalePair(String text, Locale locale) {
    this.text = text;
    this.locale = locale;
  }

  public String getText() {
    return text;
  }

  public Locale getLocale() {
    return locale;
  }
}
