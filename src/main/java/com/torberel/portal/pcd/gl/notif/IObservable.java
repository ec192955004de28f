package com.torberel.portal.pcd.gl.notif;

/**
 * An object that tells its registered observers about its changes.
 */
public interface IObservable {

  /**
   * Adds an observer that is told about this object's later events.
   */
  public void register(IObserver observer);
}
