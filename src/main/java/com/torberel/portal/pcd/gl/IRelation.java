package com.torberel.portal.pcd.gl;

import javax.naming.Name;

/**
 * A relation between a source and a target object.
 */
public interface IRelation {

  /**
   * Both setters return a Name, in the same shape as IDeltaLink.setTarget.
   */
  public Name setSource(Name source);

  public Name setTarget(Name target);

  public Name getSource();

  public Name getTarget();
}
