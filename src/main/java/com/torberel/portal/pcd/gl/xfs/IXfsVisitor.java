package com.torberel.portal.pcd.gl.xfs;

public interface IXfsVisitor {
  /**
   * Results of evaluate: go on, skip this node's children, or end the walk.
   */
  public int CONTINUE = 0;
  public int SKIP_SUBTREE = 1;
  public int STOP = 2;

  public int evaluate(XfsObject start, int level);

  /**
   * Returns true if the cursor needs to be located on physical nodes, i.e. should the iterator
   * behave as when iterating-physical = true.
   */
  public boolean isPhysical();
}
