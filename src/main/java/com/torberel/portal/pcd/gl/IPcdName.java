package com.torberel.portal.pcd.gl;

import javax.naming.Name;

/**
 * The name of a PCD object.
 */
public interface IPcdName extends Name {

  /**
   * Makes the name unchangeable and returns it.
   */
  public IPcdName setReadOnly();
}
