package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.util.Stringable;

/**
 * Named render modes; new modes can be made by name.
 */
public class NodeMode extends Stringable {
////////////////////////////////////////////////////////////////////////////
// NodeMode
////////////////////////////////////////////////////////////////////////////
/*
 * this class models the various modes that a node can be in: e.g. default, preview,
 * config, edit ...
 */


  public static final NodeMode DEFAULT_MODE     =       new NodeMode("default");
  public static final NodeMode PREVIEW_MODE     =       new NodeMode("preview");
  public static final NodeMode REFRESH_MODE     =       new NodeMode("refresh");
  public static final NodeMode EDIT_MODE        =       new NodeMode("edit");
  public static final NodeMode ABOUT_MODE       =       new NodeMode("about");
  public static final NodeMode HELP_MODE        =       new NodeMode("help");
  public static final NodeMode TEST_MODE        =       new NodeMode("test");
  public static final NodeMode LOGON_MODE       =       new NodeMode("logon");
  public static final NodeMode ERROR_MODE       =       new NodeMode("error");
  public static final NodeMode CONFIG_MODE       =      new NodeMode("config");
  	

  /**
   * create a new instance from the name
   */
  public NodeMode (String modeName) {
    super(modeName);
  }
}
