package com.torberel.portal.transport;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.jar.Manifest;

public class BasicObjectDescriptor implements IObjectDescriptor {

  protected static final int DEFAULT_ATTRIBUTES_CAPACITY = 10;

  protected Hashtable attributes;
  protected Manifest manifest;

  public BasicObjectDescriptor() {
    attributes = new Hashtable(DEFAULT_ATTRIBUTES_CAPACITY);
  }

  /**
   * Copies every attribute, then the three reserved values and the manifest. Reserved values that
   * the source leaves null are skipped, because Hashtable rejects null values with a
   * NullPointerException.
   */
  public BasicObjectDescriptor(IObjectDescriptor aObjectDescriptor) {
    this();
    String key = null;
    for (Enumeration descriptorEnum = aObjectDescriptor.getKeys(); descriptorEnum.hasMoreElements();) {
      key = (String)descriptorEnum.nextElement();
      setValue(key, aObjectDescriptor.getValue(key));
    }
    // The reserved keys were already copied by the loop; these calls write the same values again.
    if (aObjectDescriptor.getObjectType() != null) setObjectType(aObjectDescriptor.getObjectType());
    if (aObjectDescriptor.getObjectURL() != null) setObjectURL(aObjectDescriptor.getObjectURL());
    if (aObjectDescriptor.getImportHandler() != null) setImportHandler(aObjectDescriptor.getImportHandler());
    // The manifest is kept outside the attribute table and shares the source's object.
    setManifest(aObjectDescriptor.getManifest());
  }

  /**
   * The setters are final, so the copy constructor cannot reach an overriding method.
   */
  public final void setObjectURL(String anObjectURL) {
    setValue("com.torberel.portal.transport.objectUrl", anObjectURL);
  }
  
  public String getObjectURL() {
    return getValue("com.torberel.portal.transport.objectUrl");
  }

  public final void setObjectType(String anObjectType) {
    setValue("com.torberel.portal.transport.objectType", anObjectType);
  }

  public String getObjectType() {
    return getValue("com.torberel.portal.transport.objectType");
  }

  public final void setImportHandler(String aImportHandler) {
    setValue("com.torberel.portal.transport.importHandler", aImportHandler);
  }

  public String getImportHandler() {
    return getValue("com.torberel.portal.transport.importHandler");
  }

  /**
   * A null key or value throws NullPointerException. Returns the previous value, or null if the
   * key was unset.
   */
  public final String setValue(String aKey, String aValue) {
    return (String)attributes.put(aKey, aValue);
  }

  /**
   * The keys include the reserved objectUrl, objectType and importHandler keys.
   */
  public Enumeration getKeys() {
    return attributes.keys();
  }

  public String getValue(String aKey) {
    return (String)attributes.get(aKey);
  }

  /**
   * Returns the value of the manifest property.
   * @return the manifest
   */
  public Manifest getManifest() {
    return manifest;
  }

  /**
   * Sets the value of the manifest property.
   * @param aManifest  the new value of the manifest property
   */
  public final void setManifest(Manifest aManifest) {
    manifest = aManifest;
  }

}
