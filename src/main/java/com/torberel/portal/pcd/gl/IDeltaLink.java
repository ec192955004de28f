package com.torberel.portal.pcd.gl;

import javax.naming.Name;

/**
 * A delta link: an object that inherits the attributes and children of its target (the source of
 * the inheritance) and keeps only its own changes.
 */
public interface IDeltaLink {

  public Name getTarget();

  public String getTargetAsString();

  /**
   * keepDelta chooses whether the link's own changes stay when it gets another target.
   */
  public Name setTarget(Name target, boolean keepDelta);
}
