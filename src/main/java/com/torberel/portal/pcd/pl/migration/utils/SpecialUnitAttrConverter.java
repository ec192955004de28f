/*
 * Holds values collected for one unit, identified by its binary unit ID: last change time and
 * author, original locale and the template flag. Only the unit ID is set at construction. The
 * other fields keep their defaults (0 or null) until their setters run, and because isTemplate is
 * a Boolean it can also be null.
 */
package com.torberel.portal.pcd.pl.migration.utils;

public class SpecialUnitAttrConverter {
  private byte[] unitId;

  private long lastChangedAt;

  private String lastChangedBy;

  private String originalLocale;

  private Boolean isTemplate;

  public SpecialUnitAttrConverter(byte[] unitId) {
    super();
    this.unitId = unitId;
  }

  public byte[] getUnitId() {
    return unitId;
  }

  public long getLastChangedAt() {
    return lastChangedAt;
  }

  public String getLastChangedBy() {
    return lastChangedBy;
  }

  public void setLastChangedAt(long lastChangedAt) {
    this.lastChangedAt = lastChangedAt;
  }

  public void setLastChangedBy(String lastChangedBy) {
    this.lastChangedBy = lastChangedBy;
  }

  public String getOriginalLocale() {
    return originalLocale;
  }

  public void setOriginalLocale(String localeStr) {
    this.originalLocale = localeStr;
  }

  public Boolean getIsTemplate() {
    return isTemplate;
  }

  public void setIsTemplate(Boolean isTemplate) {
    this.isTemplate = isTemplate;
  }
}
