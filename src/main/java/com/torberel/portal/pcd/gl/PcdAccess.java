package com.torberel.portal.pcd.gl;

/**
 * Entry point of the applications to the PCD utilities.
 */
public final class PcdAccess {

  private PcdAccess() {
  }

  /**
   * Every call goes to PcdObjectFactory.getInstance(); this class keeps no state of its own.
   */
  public static IPcdUtils getPcdUtils() {
    return PcdObjectFactory.getInstance();
  }
}
