package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NamingException;

public class PlTextAttribute extends PlAttribute implements IPcdAttribute, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;
  
  private String textType = null;
  private Locale originalLocale = null;
  private boolean emptyLocaleSetExplicitly = false;

  public PlTextAttribute(Object id, boolean isOrdered, int attrValType, int inheritanceType, int storageType, int initialCapacity) {
    super(id, isOrdered, attrValType, inheritanceType, storageType, initialCapacity);
  }

  public PlTextAttribute(Object id, boolean isOrdered, int attrValType, int inheritanceType, int storageType) {
    super(id, isOrdered, attrValType, inheritanceType, storageType);
  }
  /**
   * Sets the sub type of text values for the attribute.
   */
  public void setTextType(String textType) {
    assertNotReadOnly();

    // Text types of up to 16 characters are accepted; a null text type fails here with a
    // NullPointerException.
    if(textType.length() > 16) {
      throw new java.lang.IllegalStateException("text type cannot be longer than" + 16);
    }

    this.textType = textType;
  }

  /**
   * Returns the text type for the attribute.
   */
  public String getTextType() {
    // A text type that was never set reads back as an empty string, while equals still tells null
    // from "".
    if(textType == null) {
      return "";
    }
    return textType;
  }

  public boolean equals(Object obj) {
    if(this == obj) {
      return true;

    }
    if(!(obj instanceof PlTextAttribute)) {
      return false;
    }
    final PlTextAttribute attr = (PlTextAttribute) obj;
    final String thisTextType = textType;
    final String attrTextType = attr.textType;
    // Equal only if both text types are null, or both are set and match.
    if(thisTextType == null && attrTextType != null || thisTextType != null && !thisTextType.equals(attrTextType)) {
      return false;
    }

    final Locale thisOriginalLocale = originalLocale;
    final Locale attrOriginalLocale = attr.originalLocale;
    // Locales are compared first by reference, so two nulls count as equal.
    if(thisOriginalLocale != attrOriginalLocale && (thisOriginalLocale == null || !thisOriginalLocale.equals(attrOriginalLocale))) {
      return false;
    }

    if(emptyLocaleSetExplicitly != attr.emptyLocaleSetExplicitly) {
      return false;
    }

    final int thisSize = size();
    final int attrSize = attr.size();
    if(thisSize != attrSize) {
      return false;
    }
    if(isOrdered()) {
      if(!attr.isOrdered()) {
        return false;
      }
      for(int i = 0; i < thisSize; i++) {
        if(!getInternal(i).equals(attr.getInternal(i))) {
          return false;
        }
      }
    } else {
      if(attr.isOrdered()) {
        return false;
      }
      // Unordered attributes are compared by looking up each of this attribute's locales in the
      // other, so the entry order does not matter.
      for(int i = 0; i < thisSize; i++) {
        final PlLocaleTextPair thisLocaleTextPair = (PlLocaleTextPair) getInternal(i);
        // The other attribute's text is read for the exact locale, so a locale it lacks does not
        // match.
        final String attrText = attr.readTextValue(thisLocaleTextPair.getLocale());
        if(attrText == null || !attrText.equals(thisLocaleTextPair.getText())) {
          return false;
        }
      }
    }
    return true;
  }
  public int hashCode() {
    return super.hashCode();
  }

  public Object clone() {
    return super.clone();
  }

  protected String setInternalNoEmptyLocaleMapping(Locale locale, Object attrVal) {
    assertNotReadOnly();
    // Only language and country are compared, so a locale that differs from EMPTY_LOCALE only in
    // variant still counts as setting it explicitly.
    if(locale.getLanguage().equals(EMPTY_LOCALE.getLanguage()) && locale.getCountry().equals(EMPTY_LOCALE.getCountry())) {
      emptyLocaleSetExplicitly = true;
    }

    final Hashtable<Locale, Object> textHash = getTextHashtable();
    boolean isFirstText = (textHash.size() == 0);
    final Object oldValue = textHash.put(locale, attrVal);
    // The first text of an empty table is mirrored to EMPTY_LOCALE so that the fallback lookup
    // always finds a value.
    if(isFirstText) {
      // Add EMPTY_LOCALE to the order list only if it was not already a key, because addLocale
      // must not be called twice for one locale.
      if(textHash.put(EMPTY_LOCALE, attrVal) == null) {
        addLocale(EMPTY_LOCALE);
      }
    }
    // A new key is appended to the order list, and a replaced key keeps its place.
    if(oldValue == null) {
      addLocale(locale);
    }
    String oldValueString;
    // A lazily held old value is read so that callers always get a String back.
    if(oldValue instanceof TextLazyReadValue) {
      try {
        oldValueString = ((TextLazyReadValue) oldValue).getValue();
      }
      catch(PlException plEx) {
        // old value cannot be read, fall back to the EMPTY_LOCALE text
        oldValueString = (String) textHash.get(EMPTY_LOCALE);
      }
    } else {
      oldValueString = (String) oldValue;
    }
    return oldValueString;
  }

  boolean isEmptyLocaleSetExplicitly() {
    return emptyLocaleSetExplicitly;
  }

  private void setLocaleOrder() {
    final Hashtable<Locale, Object> textHash = getTextHashtable();
    final int size = textHash.size();
    // The order list is rebuilt from the table with EMPTY_LOCALE first, then the other keys in the
    // table's enumeration order.
    values = new ArrayList<>(size);
    if(size > 0) {
      values.add(PlLocaleCache.EMPTY_LOCALE);
      int localeCount = 1;
      final Enumeration<Locale> textHashEnum = textHash.keys();
      while(textHashEnum.hasMoreElements()) {
        Locale locale = textHashEnum.nextElement();
        if(!locale.equals(PlLocaleCache.EMPTY_LOCALE)) {
          values.add(locale);
          ++localeCount;
        }
      }
      // A mismatch means EMPTY_LOCALE is missing from the table, since it was counted without
      // being found among the keys.
      if(localeCount != size) {
        throw new PlRuntimeException("localeCount and size don't match");
      }
    }
  }

  // addLocale has to be called only if the locale has no value yet
  private void addLocale(Locale locale) {
    if(values == null) {
      values = new ArrayList<>();
    }
    values.add(locale);
  }

  /**
   * Returns text value that is mapped to the given locale.
   *
   * If there is no matching mapping - but there is a text value existing,
   * the value is fetched via the fallback locales and returned
   *
   * @param locale Look for mapping with this locale
   * @return String text
   */
  public String get(Locale locale) {
    // A null locale yields null instead of a fallback text.
    if(locale == null) {
      return null;
    }
    return getTextByLocaleSequence(locale, originalLocale);
  }
  /**
   * Searches text and locales in priority
   *
   * @param inputLocale input locale
   * @param anOriginalLocale original Locale
   * @return text
   */
  private String getTextByLocaleSequence(Locale inputLocale, Locale anOriginalLocale) {
    String text = null;
    final PlUtilities factory = PlUtilities.getInstance();
    // When only original texts are used, every lookup goes straight to the EMPTY_LOCALE text.
    if(!factory.originalTextsOnly()) {
	    text = getTextByLocale(inputLocale);
	    if(text != null) {
	      return text;
	    }
	    // use pcd default locale if locale is not found
	    text = getTextByLocale(factory.getDefaultLocale());
	    if(text != null) {
	      return text;
	    }
	    // search for the original locale
	    if(anOriginalLocale != null) {
	      text = getTextByLocale(anOriginalLocale);
	      if(text != null) {
	        return text;
	      }
	    }
    }
    // get text value with EMPTY_LOCALE last
    return getTextByLocale(IPcdAttribute.EMPTY_LOCALE);
  }
  /**
   * Returns text value that is mapped to the given locale.
   *
   * If there is no mapping for the locale, the locale without country is tried
   *
   * @param locale Look for mapping with this locale
   * @return String text
   */
  private String getTextByLocale(Locale locale) {
    String text = null;
    text = readTextValue(locale);
    // if text for locale not found, search for Locale without country
    if(text == null && !locale.getCountry().equals("")) {
      final Locale emptyCountryLocale = new Locale(locale.getLanguage(), "");
      text = readTextValue(emptyCountryLocale);
    }
    return text;
  }

  private String readTextValue(Locale locale) {
    final Hashtable<Locale, Object> textHash = getTextHashtable();
    final Object value = textHash.get(locale);
      if(value == null) {
        return null;
      }
      else if(value instanceof String) {
          return (String) value;
      }
      else if(value instanceof TextLazyReadValue) {
          try {
              String textValue = ((TextLazyReadValue) value).getValue();
              // The text once read replaces the lazy holder, so later lookups skip the read.
              textHash.put(locale, textValue);
              return textValue;
          } catch(PlException e) {
              // not correctly connected get the EMPTY_LOCALE
              return (String) textHash.get(IPcdAttribute.EMPTY_LOCALE);
          }
      }
      throw new PlRuntimeException("class of text value is not supported: " + value.getClass().getName());
  }
  /**
   * Sets the text value for the given locale.
   *
   * The first text set is also mapped to the EMPTY_LOCALE.
   * If only original texts are used, the text is set for the EMPTY_LOCALE.
   *
   * @param aLocale The locale of the text.
   * @param attrVal The text to be set.
   * @return the value that was mapped to the locale before
   */
  public String set(Locale aLocale, String attrVal) {
    Locale locale = aLocale;
    final PlUtilities factory = PlUtilities.getInstance();
    if(getAttributeValueTypeInt() != 6) {
      throw new java.lang.IllegalStateException("cannot set text at attribute of attribute value type " + getAttributeValueType().getName());
    }

    // In this mode every text goes to EMPTY_LOCALE, so the locale passed in is ignored.
    if(factory.originalTextsOnly()) {
      locale = IPcdAttribute.EMPTY_LOCALE;
    }
    return setInternalNoEmptyLocaleMapping(locale, attrVal);
  }

  Object removeTextValue(Locale locale) {
    assertNotReadOnly();
    if(getAttributeValueTypeInt() != 6) {
      throw new java.lang.IllegalStateException("cannot remove locale from an attribute of type " + getAttributeValueType().toString());
    }
    // EMPTY_LOCALE is never removed, which keeps at least one text mapping.
    if(locale.equals(IPcdAttribute.EMPTY_LOCALE)) {
      return null;
    }
    final Hashtable<Locale, Object> textHash = getTextHashtable();
    final Object object = textHash.remove(locale);
    // rebuild the locale order so the EMPTY LOCALE comes first
    setLocaleOrder();
    return object;
  }

  /**
   * Remove the mapping of the input <code>locale</code> to a value in this attribute's
   * list of attribute values and return the original value mapped to <code>locale</code>.
   *
   * The mapping of the EMPTY_LOCALE is never removed because there has to be atleast one
   * mapping for one locale of a text attribute
   *
   * @param locale The locale of the value whose mapping is to be removed and the value to be returned.
   * @return The orginal value mapped to <code>locale</code>.
   */
  public String remove(Locale locale) {
    // The old text is read before the removal because afterwards the key is gone.
    final String oldText = readTextValue(locale);
    final Object object = removeTextValue(locale);
    // A null result means nothing was removed, and also covers the EMPTY_LOCALE request.
    if(object == null) {
      return null;
    }
    return oldText;
  }
  public Serializable getInternal(int ix) {
    if(values == null) {
      throw new IndexOutOfBoundsException("PlAttribute: there is no value to this text attribute");
    }
    // The values list holds locales, not texts; each entry is paired with its resolved text.
    final Locale locale = (Locale) values.get(ix);
    final String text = readTextValue(locale);
    return new PlLocaleTextPair(locale, text);
  }

  public void readLazyReadValues() throws NamingException {
    if(getAttributeValueTypeInt() != PcdAttributeValueType.TEXT.getValue()) {
      // if correctly called should not happen
      throw new java.lang.IllegalStateException("try to read text value, attribute value type = " + getAttributeValueType().getName());
    }
    final int size = size();
    for(int i = 0; i < size; i++) {
      // Calling getInternal for each index resolves and caches every lazily held text.
      getInternal(i);
    }
  }

  /**
   * Creates and returns a copy of the attribute with its own text table if
   * lazy reading of texts is activated or returns a reference to this
   * attribute if it is not activated
   * @return The clone of this attribute
   */
  public PlAttribute createCopyFromSharedTextAttribute() {
    if(getAttributeValueTypeInt() != 6) {
      throw new PlRuntimeException("called createCopyFromSharedTextAttribute for attribute with type " + getAttributeValueType().toString());
    }
    if(PlUtilities.getInstance().isTextsLazyReadActivated()) {
      // The text table is cloned as well, so writes to the copy and its lazy-read caching do not
      // change the shared attribute's table.
      final PlAttribute textAttributeCopy = (PlAttribute) super.clone();
      if(this.singleValue != null) {
        final Hashtable<Locale, Object> textHash = (Hashtable<Locale, Object>) singleValue;
        textAttributeCopy.singleValue = (Serializable) textHash.clone();
      }
      return textAttributeCopy;
    } else {
      // Without lazy reading the shared attribute itself is returned, so callers must not modify
      // it.
      return this; // no need to create a copy
    }
  }

  public Object set(int ix, Object attrVal) {
    throw new java.lang.IllegalStateException("cannot add text with this method, use set(Locale, String) instead");
  }

  public java.util.Locale getOriginalLocale() {
    return originalLocale;
  }

  private Hashtable<Locale, Object> getTextHashtable() {
    try {
      // The table is created on first access, so even a read call gives a text attribute its
      // table.
      if(this.singleValue == null) {
        this.singleValue = new Hashtable<Locale, Object>();
      }
      return (Hashtable<Locale, Object>) this.singleValue;
    } catch(final ClassCastException e) {
      throw new PlRuntimeException("singleValue has to be hashtable in a text attribute", e);
    }
  }

  void setOriginalLocale(Locale originalLocale) {
    this.originalLocale = originalLocale;
  }

  public int size() {
    if(this.singleValue == null) {
      return 0;
    }
    // The size counts table entries including the EMPTY_LOCALE mirror, so a text set for one
    // locale gives a size of 2.
    return getTextHashtable().size();
  }
}
