package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.util.Stringable;

/******************************************************************
 * Portal object node type
 * A POM node described if it is of type native portal or a component node
 ******************************************************************/
public class NodeType extends Stringable {
  
  /**
   * create a new instance from the name
   */
  public NodeType(String type) {
  	// The name given here identifies the node type.
  	super(type);
  }

    // supported POM node types
  	public static final NodeType COMPONENT_NODE = new NodeType("componentNode");
  	public static final NodeType PORTAL_NODE = new NodeType("portalNode");

}
