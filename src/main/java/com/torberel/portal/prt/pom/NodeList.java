/*
 * Wraps a Vector of nodes that is created on the first add, so an unused list allocates nothing.
 * Before that, reads report length 0, index -1 and null items.
 */
package com.torberel.portal.prt.pom;

import java.util.Vector;

public class NodeList implements INodeList {
/************************************************************************
 NodeList
************************************************************************
 This class provides a basic list abstraction for raw portal objects.
************************************************************************/


  //-------------- Member variables

  private Vector mm_nodes                                                = null;


  //-------------- Accessor methods

  public int getLength() {
    if (mm_nodes == null)
      return 0;
    else
      return mm_nodes.size();
  }

  public INode item(int index) {
    // Out-of-range indices, including negative ones, yield null instead of throwing.
    if (mm_nodes == null || index < 0 || index >= mm_nodes.size())
      return null;
    else
      return (INode)mm_nodes.elementAt(index);
  }

  public void addNode(INode node) {
    if (mm_nodes == null)
      mm_nodes = new Vector();

    mm_nodes.add(node);
  }

  public void removeNode(INode node) {
    if (mm_nodes == null)
      mm_nodes = new Vector();

    // Vector.remove(Object) drops only the first equal element and does nothing if the node is
    // absent.
    mm_nodes.remove(node);
  }

  public void removeAllNodes() {
    if (mm_nodes != null)
      mm_nodes.removeAllElements();
  }

  public int getNodeIndex(INode node) {
    if (mm_nodes == null)
      return -1;
    else
      return mm_nodes.indexOf(node);
  }

}
