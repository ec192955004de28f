/*
 * Declares the change-recording settings: whether a PCD name is recorded or omitted by prefix, the
 * included, excluded and system location sets, excluded namespaces, the default user, and switches
 * for recording, locking, dependency export and import recording.
 */
package com.sap.portal.pcd.cr;

import java.util.Set;
import javax.naming.Name;

/**
 * The change-recording settings (Pcd.ChangeRecording.*).
 */
public interface IPcdChangeRecordingConfiguration {

  /**
   * Overloaded for Name and for String, as in IChangeRecordingProxy.
   */
  public boolean isRecorded(Name name);

  public boolean isRecorded(String name);

  public String getDefaultUserId();

  public Set<String> getExcludedLocations();

  public Set<String> getExcludedNamespaces();

  public Set<String> getIncludedLocations();

  public Set<String> getSystemLocations();

  public boolean isChangeRecordingActive();

  public boolean isChangeRecordingLockingEnabled();

  public boolean isExportExplicitDependenciesEnabled();

  public boolean isRecordingOfImportsEnabled();

  public boolean isUseDefaultUserEnabled();

  public boolean isOmmitedByPrefix(Name name);
}
