/*
 * Stores the data of one content provider in two string maps, keyed by the IProviderData
 * constants: attributes for plain values such as id, enabled flag, filter list and default flag,
 * and textAttributes for title and description. Booleans are stored in their string form and
 * parsed back on read. The original locale and the registration flag live in separate fields
 * outside the maps. The getAll methods hand out new HashMap copies, so changing a returned map
 * leaves this object unchanged.
 */
package com.torberel.portal.navigation.content.providers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DefaultProviderData implements IProviderData {

  protected Locale originalLocale;
  protected HashMap<String, String> attributes = new HashMap<String, String>();
  protected HashMap<String, String> textAttributes = new HashMap<String, String>();
  protected boolean isProviderRegistered = false;

  public String getId() {
    return attributes.get(PROVIDER_ID);
  }

  public void setId(String id) {
    attributes.put(PROVIDER_ID, id);
  }

  public boolean isEnabled() {
    // Boolean.parseBoolean returns false for null, so a provider whose enabled flag was never set
    // reads as disabled.
    return Boolean.parseBoolean(attributes.get(ENABLED));
  }

  public void setEnabled(boolean isEnabled) {
    attributes.put(ENABLED, String.valueOf(isEnabled));
  }

  public String getFilterIDs() {
    return attributes.get(FILTER_IDS);
  }

  public void setFilterIds(String listOfFilterIDs) {
    attributes.put(FILTER_IDS, listOfFilterIDs);
  }

  public String getTitle() {
    return textAttributes.get(TITLE);
  }

  public void setTitle(String title) {
    textAttributes.put(TITLE, title);
  }

  public String getDescription() {
    return textAttributes.get(DESCRIPTION);
  }

  public void setDescription(String description) {
    textAttributes.put(DESCRIPTION, description);
  }

  public void setOriginalLocale(Locale originalLocale) {
    this.originalLocale = originalLocale;
  }

  public Locale getOriginalLocale() {
    return this.originalLocale;
  }

  public String getAttribute(String attributeKey) {
    return attributes.get(attributeKey);
  }

  /**
   * Writes into the same map the typed setters use, so a key such as PROVIDER_ID written here also
   * changes what getId returns.
   */
  public void setAttribute(String currentAttributeKey, String currentttributeValue) {
    attributes.put(currentAttributeKey, currentttributeValue);
  }

  public String getTextAttribute(String attributeKey) {
    return textAttributes.get(attributeKey);
  }

  public void setTextAttribute(String currentAttributeKey, String currentttributeValue) {
    textAttributes.put(currentAttributeKey, currentttributeValue);
  }

  public Map<String, String> getAllProviderAttributes() {
    return new HashMap<String, String>(attributes);
  }

  public Map<String, String> getAllProviderTextAttributes() {
    return new HashMap<String, String>(textAttributes);
  }

  public boolean isProviderRegistered() {
    return isProviderRegistered;
  }

  public void setProviderRegisterationStatus(boolean isRegistered) {
    isProviderRegistered = isRegistered;
  }

  public void setIsDefault(boolean isDefault) {
    attributes.put(IS_DEFAULT, String.valueOf(isDefault));
  }

  public boolean getIsDefault() {
    String isDefaultStr = attributes.get(IS_DEFAULT);
    // A missing flag reads as false, the same result parseBoolean would give for null.
    if (isDefaultStr == null) {
      return false;
    }
    return Boolean.parseBoolean(isDefaultStr);
  }


}
