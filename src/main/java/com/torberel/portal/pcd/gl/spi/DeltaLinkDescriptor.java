package com.torberel.portal.pcd.gl.spi;

import javax.naming.Name;

/**
 * Returned by a state factory for an object that is to be stored as a delta link to the given
 * target.
 */
public class DeltaLinkDescriptor {

  private final Name deltaLinkTarget;

  /**
   * The target name is kept as given.
   */
  public DeltaLinkDescriptor(Name deltaLinkTarget) {
    this.deltaLinkTarget = deltaLinkTarget;
  }

  public Name getDeltaLinkTarget() {
    return deltaLinkTarget;
  }
}
