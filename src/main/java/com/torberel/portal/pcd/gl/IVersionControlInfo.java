/*
 * Declares read access to a unit's version control state: activities, who checked it out, remote
 * locations, several flags, and three states given as plain ints.
 */
package com.torberel.portal.pcd.gl;

/**
 * The version-control state of a unit.
 */
public interface IVersionControlInfo {

  public Object[] getActivities();

  public String[] getCheckedOutBy();

  public String[] getRemoteLocations();

  public boolean isExclusivelyCheckedOut();

  public boolean isVersionControlled();

  public boolean isInSync();

  public int getDiState();

  public int getRepositoryState();

  public int getObjectionForChange();

  public boolean isGenerated();

  public boolean isForeignCheckedOut();
}
