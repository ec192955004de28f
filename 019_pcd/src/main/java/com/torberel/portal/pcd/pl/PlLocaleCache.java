/*
 * Converts between Locale objects and strings of the form language or language_country, caching
 * each parsed string. getLocaleFromPlLocaleString parses on a cache miss and stores the result;
 * clear empties the cache. Variants raise PlRuntimeException in both directions unless PlUtilities
 * reports that variant errors are ignored, in which case the variant is dropped.
 */
package com.torberel.portal.pcd.pl;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class PlLocaleCache {
  private ConcurrentHashMap<String, Locale> stringToLocale;

  private static final char LOCALE_SEPARATOR = '_';

  public static final Locale EMPTY_LOCALE = new Locale("", "");

  public PlLocaleCache() {
    stringToLocale = new ConcurrentHashMap<String, Locale>();
  }

  public Locale getLocaleFromPlLocaleString(String localeStr) {
    Locale locale;

    // A null string makes the map lookup throw NullPointerException; get-then-put is not atomic,
    // so two threads may parse the same string, which only costs a duplicate parse.
    Object mapEntry = stringToLocale.get(localeStr);
    if (mapEntry != null) {
      locale = (Locale)mapEntry;
    } else {
      locale = convertStringToLocale(localeStr);
      stringToLocale.put(localeStr, locale);
    }

    return locale;
  }

  public void clear() {
    stringToLocale.clear();
  }

  public String convertLocaleToString(Locale locale) {
    StringBuffer strBuf = new StringBuffer();

    String language = locale.getLanguage();
    if (language == null) {
      language = "";
    }
    String country = locale.getCountry();
    if (country == null) {
      country = "";
    }
    String variant = locale.getVariant();
    if (variant == null) {
      variant = "";
    }
    strBuf.append(language);

    // Locale("de","DE") gives "de_DE", a language-only locale gives "de", and Locale("","US")
    // gives "_US".
    if ((country.length() != 0) || (variant.length() != 0)) {
      strBuf.append(LOCALE_SEPARATOR);
      strBuf.append(country);

      // The empty branch accepts the locale; when variants are ignored Locale("de","DE","x")
      // yields "de_DE" and the variant is silently lost.
      if (((variant.length() == 0)) || PlUtilities.getInstance().getIgnoreLocaleVariantErrors()) {
      } else {
        throw new PlRuntimeException("Locale variants are not supported, locale=" + locale);
      }
    }

    return strBuf.toString();
  }

  private Locale convertStringToLocale(String aLocaleString) {
    String language = "";
    String country = "";

    // "en" gives Locale("en"), "en_US" gives language en and country US, and "en_US_x" gives en/US
    // only when variant errors are ignored.
    int languageEndPos = aLocaleString.indexOf(LOCALE_SEPARATOR);
    if (languageEndPos == -1) {
      // locale string does not contain any country and variant entry
      return new Locale(aLocaleString);
    } else {
      // extract language part of locale string without country and variant
      language = aLocaleString.substring(0, languageEndPos);

      int countryEndPos = aLocaleString.indexOf(LOCALE_SEPARATOR, languageEndPos+1);
      if (countryEndPos == -1) {
        // locale string does not contain a variant entry
        country = aLocaleString.substring(languageEndPos+1);
      } else {
        if (PlUtilities.getInstance().getIgnoreLocaleVariantErrors()) {
          country = aLocaleString.substring(languageEndPos+1, countryEndPos);
        } else {
          throw new PlRuntimeException("Locale variants are not supported, locale=" + aLocaleString);
        }
      }
    }

    return new Locale(language, country);
  }
}
