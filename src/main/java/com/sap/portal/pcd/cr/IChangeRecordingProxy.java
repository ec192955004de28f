package com.sap.portal.pcd.cr;

import java.util.Locale;
import javax.naming.Name;

/**
 * Entry to change recording: sessions, configuration and the transport of recorded changes.
 */
public interface IChangeRecordingProxy {

  public IChangeRecordingSession getChangeRecordingSession(Object user, Locale locale);

  public IPcdChangeRecordingConfiguration getConfiguration();

  /**
   * Two overloads run the same check, on a JNDI Name or on its string form.
   */
  public boolean isRecorded(Name name);

  public boolean isRecorded(String name);

  public ITransportProxy getTransportProxy(Object user);
}
