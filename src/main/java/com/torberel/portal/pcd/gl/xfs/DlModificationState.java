/*
 * Turns three attribute sets of a delta link into a map from attribute ID to the modification
 * items that describe it, and stores the sorting flag, source URL, inherited attributes and an
 * optional list of deleted entries. The constructor fills the map in one pass, and the accessors
 * only read it, so containsAttributeModifications, getModifications and the ID lists all reflect
 * that pass.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.pl.PlAttribute;
import com.torberel.portal.pcd.pl.PlAttributes;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class DlModificationState implements IDlModificationState {
  private Map modifications;
  private boolean sortingIsModified;
  private String sourceUrl;
  private PlAttributes inheritedAttributes;
  private List deletedEntries;

  public DlModificationState(PlAttributes[] attrArray,
                             boolean sortingIsModified,
                             String sourceUrl,
                             PlAttributes inheritedAttributes
                             ) {
    this.sourceUrl = sourceUrl;
    this.sortingIsModified = sortingIsModified;
    this.inheritedAttributes = inheritedAttributes;
    modifications = new HashMap();
    Enumeration attributeEnum;

    // attrArray must hold at least three slots; slot 0 supplies replaced attributes, kept only for
    // IDs that PlAttribute reports as modifiable.
    if ( attrArray[0] != null ) {
      attributeEnum = attrArray[0].getAll();
      while ( attributeEnum.hasMoreElements() ) {
        IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
        if ( PlAttribute.isModifiableAttribute(attr.getID()) ) {
          modifications.put(attr.getID(), new ModificationItem[]{new ModificationItem(DirContext.REPLACE_ATTRIBUTE, attr)});
        }
      }
    }
    // Slot 1 supplies added attributes whose IDs lie outside the gl. prefix; an entry with the
    // same ID from slot 0 is overwritten.
    if ( attrArray[1] != null ) {
      attributeEnum = attrArray[1].getAll();
      while ( attributeEnum.hasMoreElements() ) {
        IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
        if ( ! attr.getID().startsWith("com.sap.portal.pcd.gl.") ) {
          modifications.put(attr.getID(), new ModificationItem[]{new ModificationItem(DirContext.ADD_ATTRIBUTE, attr)});
        }
      }
    }
    if ( attrArray[2] != null ) {
      attributeEnum = attrArray[2].getAll();
      while ( attributeEnum.hasMoreElements() ) {
        IPcdAttribute attr = (IPcdAttribute) attributeEnum.nextElement();
        if ( ! attr.getID().startsWith("com.sap.portal.pcd.gl.") ) {
          // An existing entry keeps its first item and gains a removal, so attribute x found in
          // slots 1 and 2 yields [ADD x, REMOVE x]; without an existing entry only a REMOVE item
          // is stored.
          ModificationItem add[] = (ModificationItem[])modifications.get(attr.getID());
          ModificationItem addRemove[];
          if ( add == null ) {
            addRemove = new ModificationItem[]{new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr)};
          }
          else {
            addRemove = new ModificationItem[2];
            addRemove[0] = add[0];
            addRemove[1] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, attr);
          }
          modifications.put(attr.getID(), addRemove);
        }
      }
    }
  }

  public boolean containsAttributeModifications() {
    return (modifications.size() > 0);
  }

  /**
   * Returns null for IDs with no entry; otherwise an array of one or two items as built by the
   * constructor.
   */
  public ModificationItem[] getModifications(String attributeId) {
    return (ModificationItem[])modifications.get(attributeId);
  }

  public Iterator getModifiedAttributeIds() {
    return modifications.keySet().iterator();
  }

  /**
   * The order follows HashMap iteration and is not specified.
   */
  public String[] getModifiedAttributes() {
    String[] result = new String[modifications.size()];
    Iterator it = modifications.keySet().iterator();
    int i = 0;
    while ( it.hasNext() ) {
      result[i] = (String)it.next();
      ++i;
    }
    return result;
  }

  public boolean sortingIsModified() {
    return sortingIsModified;
  }

  public String getSourceUrl() {
    return sourceUrl;
  }

  /**
   * False when no inherited attributes were given; otherwise XfsDeltaLink.attrIsFinal decides.
   */
  public boolean attributeIsInheritedAsFinal (String attributeId) {
    return ( ( inheritedAttributes != null ) && ( XfsDeltaLink.attrIsFinal(inheritedAttributes, attributeId)) );
  }

  /**
   * Returns a clone, so callers cannot change the stored inherited attribute.
   */
  public IPcdAttribute getInheritedAttribute(String attributeId) {
    return (inheritedAttributes == null) ? null : (IPcdAttribute) inheritedAttributes.get(attributeId).clone();
  }

  /**
   * Null until setDeletedEntries has been called with a list.
   */
  public Iterator getDeletedEntries() {
    return (deletedEntries == null) ? null : deletedEntries.iterator();
  }

  public void setDeletedEntries(List list) {
    deletedEntries = list;
  }

}
