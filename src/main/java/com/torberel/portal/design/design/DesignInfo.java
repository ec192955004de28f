/*
 * Holds the metadata of one design: id, name, source template id, version and three flags kept in
 * a boolean array. The private constructor, reached through createDesignInfo, validates the id and
 * the template relationship and brackets its setup between two ready-state increments. Setters
 * call setModified0, which marks the object modified only once the ready state is COMPLETED, so
 * the setter calls made during construction do not count. hasModified also reports the flag that
 * Design sets through setDesignModified, and equality and hashing treat ids case-insensitively.
 */
package com.torberel.portal.design.design;

import com.torberel.portal.design.DesignDocument;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignVersionInfo;
import com.torberel.portal.design.ReadyState;

public class DesignInfo extends DesignDocument implements IPortalDesignInfo {
  private final String id;
  /**
   * Never null: setName replaces null with an empty string.
   */
  private String name = new String();
  private final String sourceTemplateDesignId;

  private boolean designModified = false;

  /**
   * Indexed by IS_SAP_DESIGN, IS_VISIBLE and IS_DEFAULT.
   */
  private boolean[] booleanData = new boolean[3];

  private static final int IS_SAP_DESIGN = 0;
  private static final int IS_VISIBLE = 1;
  private static final int IS_DEFAULT = 2;

  private IPortalDesignVersionInfo version;

  static final DesignInfo createDesignInfo(final String id,
                                           final String name,
                                           final String sourceTemplateDesignId,
                                           final String version,
                                           boolean isSapTemplate,
                                           boolean isVisible,
                                           boolean isDefault)
  {
    return new DesignInfo(id, name, sourceTemplateDesignId, version, isSapTemplate, isVisible, isDefault);
  }

  private DesignInfo(final String id,
                     final String name,
                     final String sourceTemplateDesignId,
                     final String version,
                     boolean isSapTemplate,
                     boolean isVisible,
                     boolean isDefault)
  {
    // Rejects a null or empty id before any state is set.
    if (id == null || id.length() == 0) throw new IllegalArgumentException("Invalid id: \"" + id + "\".");

    incrementReadyState();
    this.id = id;

    setName(name);
    setIsSapTemplate(isSapTemplate);

    if (isSapTemplate) {
      // A template's source id must be null or equal to its own id; id "a" with source "b" throws,
      // while source null stores "a".
      if (sourceTemplateDesignId != null && !sourceTemplateDesignId.equals(id)) throw new IllegalStateException("Design \"" + id + "\" is sap template. sapTemplateDesignId \"" + sourceTemplateDesignId + "\" cannot differ from designId.");
      this.sourceTemplateDesignId = id;
    } else {
      // A non-template design must name a non-empty source template.
      if (sourceTemplateDesignId == null || sourceTemplateDesignId.length() == 0) throw new IllegalStateException("Invalid template design id \"" + sourceTemplateDesignId + "\".");
      this.sourceTemplateDesignId = sourceTemplateDesignId;
    }

    setVisibility(isVisible);
    setDefault(isDefault);

    setVersion(version);

    incrementReadyState();
  }

  public String getId ()
  {
    return id;
  }

  public String getName ()
  {
    return name;
  }

  public String getSourceTemplateDesignId() {
    // Follows the current template flag, so a design built with source "t" that later gets
    // setIsSapTemplate(true) reports its own id instead of "t".
    if (isSapTemplate()) {
      return getId();
    } else {
      return sourceTemplateDesignId;
    }
  }

  public final void setName(String name) {
    if (name == null) name = new String();
    setModified0();
    this.name = name;
  }

  public boolean isDefault() {
    return this.booleanData[IS_DEFAULT];
  }

  public final void setDefault(boolean b) {
    setModified0();
    this.booleanData[IS_DEFAULT] = b;
  }

  public boolean isVisible()
  {
    return this.booleanData[IS_VISIBLE];
  }

  public final void setVisibility (boolean b)
  {
    setModified0();
    this.booleanData[IS_VISIBLE] = b;
  }

  public boolean isSapTemplate ()
  {
    return this.booleanData[IS_SAP_DESIGN];
  }

  public final void setIsSapTemplate (boolean b)
  {
    setModified0();
    this.booleanData[IS_SAP_DESIGN] = b;
  }

  public IPortalDesignVersionInfo getVersion ()
  {
    return this.version;
  }

  public final void setVersion(String versionString) {
    setModified0();
    // Each call wraps the string in a fresh PortalDesignVersionInfo.
    this.version = new PortalDesignVersionInfo(versionString);
  }

  public boolean equals (Object o)
  {
    try
    {
      // Ids differing only in case are equal.
      return ((DesignInfo) o).getId().equalsIgnoreCase(getId());
    } catch (final ClassCastException ex)
    {
      return false;
    }
  }

  public int hashCode ()
  {
    // Hashes the case-folded characters so ids equal ignoring case hash alike.
    int h = 0;
    for (final char c : getId().toCharArray()) {
      // Folding each character to upper then lower case gives characters that equalsIgnoreCase
      // treats as equal the same value; "Ab" and "aB" both hash as 31*97+98 = 3105.
      h = 31 * h + Character.toLowerCase(Character.toUpperCase(c));
    }
    return h;
  }

  public String toString()
  {
    return new StringBuffer(256).
      append("Id: \"").append(getId()).
      append("\", name: ").append(getName()).
      append("\", version: \"").append(version).
      append("\", isSapTemplate: \"").append(isSapTemplate()).
      append("\", isVisible: \"").append(isVisible()).
      append("\", isDefault: \"").append(isDefault()).
      append("\".").
      toString();
  }

  public boolean hasModified() {
    // True if either the info's own fields or the design's parameters have changed.
    return super.hasModified() || getDesignModified();
  }

  void setDesignModified(boolean b) {
    designModified = b;
  }

  boolean getDesignModified() {
    return designModified;
  }

  // Changes made while the object is still being constructed do not count as modifications.
  private void setModified0() {
    if (getReadyState() == ReadyState.COMPLETED) {
      super.setModified();
    }
  }
}
