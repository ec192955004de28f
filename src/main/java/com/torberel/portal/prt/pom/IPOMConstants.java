/*
 * Re-exports selected event types, node types and node modes from EventType, NodeType and
 * NodeMode, so that events and nodes, which implement this interface, can name them unqualified.
 * Each constant is the same instance as its source, so identity comparisons against either name
 * agree.
 */
package com.torberel.portal.prt.pom;

public interface IPOMConstants {
  /************************************************************************
   IPOMConstants
   ************************************************************************
   This interface is used to publish all constants needed within the Portal
   Object Model, sharing them with classes which implement this interface.
   ************************************************************************/



  public static final EventType ON_NODE_READY_EVENT                         = EventType.ON_NODE_READY_EVENT;
  /**
   * Fired on the removed node by AbstractNode.removeChildNode before the node leaves the child
   * list and loses its parent and portal node.
   */
  public static final EventType ON_NODE_REMOVE_EVENT                        = EventType.ON_NODE_REMOVE_EVENT;
  /**
   * Posted, not fired, by AbstractNode.addChildNode for every added node, including nodes marked
   * with the SUBNODE value.
   */
  public static final EventType ON_POM_READY_EVENT                          = EventType.ON_POM_READY_EVENT;
  /**
   * Posted by addChildNode after the node-ready event has been fired, so it is queued and not
   * delivered immediately.
   */
  public static final EventType BEFORE_CONTENT_EVENT                        = EventType.BEFORE_CONTENT_EVENT;
  public static final EventType AFTER_CONTENT_EVENT                         = EventType.AFTER_CONTENT_EVENT;

  public static final EventType COMPONENT_EVENT                             = EventType.COMPONENT_EVENT;
  public static final EventType REQUEST_EVENT                               = EventType.REQUEST_EVENT;
  public static final EventType ACTION_EVENT                                = EventType.ACTION_EVENT;
  public static final EventType LOGON_EVENT                                 = EventType.LOGON_EVENT;
  public static final EventType LOGOUT_EVENT                                = EventType.LOGOUT_EVENT;
  public static final EventType EDIT_REQUEST_EVENT                          = EventType.EDIT_REQUEST_EVENT;
  public static final EventType EDIT_ACKNOWLEDGE_EVENT                      = EventType.EDIT_ACKNOWLEDGE_EVENT;
  public static final EventType PREVIEW_REQUEST_EVENT                       = EventType.PREVIEW_REQUEST_EVENT;
  public static final EventType REFRESH_REQUEST_EVENT                       = EventType.REFRESH_REQUEST_EVENT;
  public static final EventType ABOUT_REQUEST_EVENT                         = EventType.ABOUT_REQUEST_EVENT;
  public static final EventType HELP_REQUEST_EVENT                          = EventType.HELP_REQUEST_EVENT;
  
  
  
  /**
   * Node kinds returned by INode.getNodeType.
   */
  public static final NodeType  COMPONENT_NODE				         = NodeType.COMPONENT_NODE;
  public static final NodeType  PORTAL_NODE				         	 = NodeType.PORTAL_NODE;

  /**
   * DEFAULT_MODE is what AbstractNode.getNodeMode returns for a parentless node with no mode set,
   * and it is the mode that release resets a node to.
   */
  public static final NodeMode DEFAULT_MODE                                 = NodeMode.DEFAULT_MODE;
  public static final NodeMode PREVIEW_MODE                                 = NodeMode.PREVIEW_MODE;
  public static final NodeMode REFRESH_MODE                                 = NodeMode.REFRESH_MODE;
  public static final NodeMode EDIT_MODE                                    = NodeMode.EDIT_MODE;
  public static final NodeMode ABOUT_MODE                                   = NodeMode.ABOUT_MODE;
  public static final NodeMode HELP_MODE                                    = NodeMode.HELP_MODE;
  public static final NodeMode TEST_MODE                                    = NodeMode.TEST_MODE;
  public static final NodeMode LOGON_MODE                                   = NodeMode.LOGON_MODE;

}
