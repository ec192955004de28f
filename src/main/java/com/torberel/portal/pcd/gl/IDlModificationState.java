/*
 * Declares queries on what a delta link changes against its source: modified attribute ids,
 * sorting, the source URL, attributes inherited as final, and deleted entries. Of these, only the
 * deleted entries can also be set.
 */
package com.torberel.portal.pcd.gl;

import java.util.Iterator;
import java.util.List;
import javax.naming.directory.ModificationItem;

/**
 * What a delta link changes against its source: attributes, sorting and deleted entries.
 */
public interface IDlModificationState {

  public boolean containsAttributeModifications();

  /**
   * Gives the JNDI ModificationItem array for one attribute id.
   */
  public ModificationItem[] getModifications(String attributeId);

  public Iterator getModifiedAttributeIds();

  public String[] getModifiedAttributes();

  public boolean sortingIsModified();

  public String getSourceUrl();

  public boolean attributeIsInheritedAsFinal(String attributeId);

  public IPcdAttribute getInheritedAttribute(String attributeId);

  public Iterator getDeletedEntries();

  public void setDeletedEntries(List list);
}
