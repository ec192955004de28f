package com.torberel.portal.pcd.gl.notif;

/**
 * Is told about the events of the objects it is registered with.
 */
public interface IObserver {

  /**
   * Called for each event of an object this observer is registered with.
   */
  public void observe(ObservableEvent event);
}
