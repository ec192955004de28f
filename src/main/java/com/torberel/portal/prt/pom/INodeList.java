package com.torberel.portal.prt.pom;

/**
 * Ordered node list; indices run from 0 to length minus 1.
 */
public interface INodeList {
  /************************************************************************
   INodeList
   ************************************************************************
   This interface provides a list abstraction for the contents of
   a @see INode.
   ************************************************************************
   This interface is modelled against the org.w3c.dom.NodeList
   interface. It thus retains many original method names for compatibility
   and ease of documentation.
   ************************************************************************/


  //-------------- Accessor methods

  /**
   * The number of nodes in the list. The range of valid child node indices
   * is 0 to length-1 inclusive.
   */
  public int getLength();

  /**
   * Returns the indexth item in the collection. If index is greater than
   * or equal to the number of nodes in the list, this returns null.
   */
  public INode item(int index);

  /**
   * Returns the index value of the provided node within this node list.
   * If the node cannot be found then -1 is returned.
   */
  public int getNodeIndex(INode node);
}
