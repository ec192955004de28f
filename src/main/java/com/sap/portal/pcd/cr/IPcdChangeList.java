package com.sap.portal.pcd.cr;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

/**
 * A change list that collects the recorded object versions of a user.
 */
public interface IPcdChangeList {

  /**
   * Title and description take a locale; the id and the owner do not.
   */
  public String getDescription(Locale locale);

  public String getChangeListId();

  public String getNavigationUrl();

  public String getTitle(Locale locale);

  public List<IPcdObjectVersion> getObjectVersions();

  public String getOwnerId();

  public ChangeListState getState();

  /**
   * A list may carry several transport requests, hence a collection.
   */
  public Collection<String> getTransportRequestIds();

  public boolean isDefault();

  /**
   * States of a change list.
   */
  public static enum ChangeListState {
    OPEN, CLOSED, ATTACHED, ACTIVATED
  }
}
