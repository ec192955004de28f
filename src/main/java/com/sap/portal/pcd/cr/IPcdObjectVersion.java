package com.sap.portal.pcd.cr;

import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import java.util.Locale;
import java.util.Set;

/**
 * A recorded version of a PCD object in a change list.
 */
public interface IPcdObjectVersion {

  public IPcdChangeList getChangeList();

  public String getTitle(Locale locale);

  public ModificationType getModificationType();

  public String getObjectId();

  public String getNavigationUrl();

  public boolean isCheckedOut();

  public Set<String> getChangeOperations();

  public String getObjectType();

  public String getVersionId();

  /**
   * The only method here that declares a checked exception, so callers must handle it.
   */
  public boolean isOwnedBy(Object userObject) throws PcdChangeRecordingException;

  /**
   * How the version changes the object.
   */
  public static enum ModificationType {
    /**
     * NONE marks a version that records no change to the object.
     */
    NONE, CREATE, UPDATE, DELETE
  }
}
