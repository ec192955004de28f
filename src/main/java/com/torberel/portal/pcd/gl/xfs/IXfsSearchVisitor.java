/*
 * Search visitor: preCheck answers with COMPLETED, NEED_ATTRS_ONLY or NEED_TO_TRAVERSE, and
 * checkAttributes receives a node's attributes and path.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PlAttributes;

public interface IXfsSearchVisitor extends IXfsVisitor {
  
  public int COMPLETED = 0;
  public int NEED_ATTRS_ONLY = 1;
  public int NEED_TO_TRAVERSE = 2;

  public int preCheck(String atomicName, String objectClass, String pathOverlap, int queryScope);

  public void checkAttributes(PlAttributes attrs, String path);

}
