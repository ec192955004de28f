package com.torberel.portal.navigation.content.providers;

import java.util.Locale;
import java.util.Map;

/**
 * Read view of a provider; the constants are the attribute map keys.
 */
public interface IProviderData {

  /**
   * Filter ids are held as one string, not a parsed list.
   */
  public final static String FILTER_IDS = "filterViewIdList";

  /**
   * The provider id is stored under this key in the attribute map.
   */
  public final static String PROVIDER_ID = "atomicId";

  /**
   * Enabled state is stored as "true" or "false" text under this key.
   */
  public final static String ENABLED = "displayState";

  //key of the locale the provider was originally created with
  public static final String ORIGINAL_LOCALE = "com.sap.portal.pcd.unit.OriginalLocale";

  public final static String IS_DEFAULT = "isDefault";

  /**
   * Title and description keys are used in the text attribute map.
   */
  public final static String TITLE = "com.sap.portal.pcm.Title";

  public final static String DESCRIPTION = "com.sap.portal.pcm.Description";

  public String getTitle();

  public String getDescription();

  public Locale getOriginalLocale();

  public String getId();

  public boolean isEnabled();

  /**
   * @return The list of filter IDs of the provider
   */
  public String getFilterIDs();

  /**
   * @return true if the provider is marked as default
   */
  public boolean getIsDefault();

  /**
   * return the attribute of a specific content provider
   */
  public String getAttribute(String attributeKey);

  /**
   * return the text attribute of a specific content provider
   */
  public String getTextAttribute(String attributeKey);

  /**
   * The method return a Map which contain all the attribute's of a specific Provider
   */
  public Map<String, String> getAllProviderAttributes();

  /**
   * The method return a Map which contain all the text attribute's of a specific Provider
   */
  public Map<String, String> getAllProviderTextAttributes();

  /**
   * @return true if the provider is already registered
   */
  public boolean isProviderRegistered();

}
