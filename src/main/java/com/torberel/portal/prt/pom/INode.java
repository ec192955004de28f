package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.util.IReleasable;

/**
 * A tree node with a name, a parent, an ordered child list, a mode, a mark and free-form values.
 */
public interface INode
		extends
			IPOMConstants, 
			IReleasable {
  /************************************************************************
   INode
   ************************************************************************
   Basic interface for all POM components. It uniquely defines a portal
   node within the Portal Object Model, making a path declaration from the
   top-most node possible.
   ************************************************************************/



  public NodeType getNodeType();
  
  public String getNodeName();
  
  public INodeList getChildNodes();
  
  public INode getFirstChild();
  
  public INode getLastChild();
  
  public INode getNextSibling();
  
  public INode getPreviousSibling();

  public INode getParentNode();
  /**
   * Only sets the link; it does not add the node to the parent's child list.
   */
  public void setParentNode(INode parentNode);

  public IPortalNode getPortalNode();
  /**
   * Usually the root node of the tree; it creates and delivers the events for every node in it.
   */
  public void setPortalNode(IPortalNode portalNode);

  public boolean hasChildNodes();

  public INodeList getChildNodesByName(String aName);

  public INode getNextSiblingOfChild(INode childNode);
  
  public INode getPreviousSiblingOfChild(INode childNode);

  /**
   * The node must have no parent; see addChildNode in AbstractNode for the events it sends.
   */
  public INode addChildNode(INode node) throws PortalOMException;

  public void removeChildNode(INode node) throws PortalOMException;

  /**
   * Returns the component assigned to this node (System or Portal component)
   */
  public IPortalComponent getComponent();

  /**
   * Set the mode that this node should be rendered in. This helps to provide
   * multiple different views of a component
   *
   * @param mode The mode of this node such as preview, edit, config
   */
  public void setNodeMode(NodeMode mode);
  /**
   * When no mode has been set, the mode may come from the portal node or be the default.
   */
  public NodeMode getNodeMode( );

  /**
   * Dynamically add attributes to the node which can then be later retrieved
   * in multiple parts of the processing e.g. for encoding
   *
   * @param name    The key identifying the attribute
   * @param value   The value of the attribute
   */                                                                                                                                                      
  public void putValue(String name, Object value);

  /**
   * Retrieve the stored attribute information for this node.
   *
   * @param name    The key identifying the attribute to be retrieved
   */                                                                                                                                                      
  public Object getValue(String name);

  /**
   * Remove dynamically attached attribute information for this node
   *
   * @param name    The key identifying the attribute to be removed
   */                                                                                                                                                      
  public void removeValue(String name);

  /**
   * Setting a mark, even null, stops a later lookup of the mark through the portal node.
   */
  public void setNodeMark(String mark);
  public String getNodeMark();
}
