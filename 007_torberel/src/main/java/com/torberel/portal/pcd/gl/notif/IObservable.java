package com.torberel.portal.pcd.gl.notif;

/**
 * An object that tells its registered observers about its changes.
 */
public interface IObservable {

  public void register(IObserver observer);

  /**
   * Tells the observers about the event of the given type.
   */
  public void notify(String event);
}
