package com.torberel.portal.pcd.gl.xfs;

/**
 * Intranet file system interface. A Pcd URL stands for a node within
 * the portal content directory.
 */
public interface IXfs {

  /**
   * Attribute ids used by the xfs layer for storing child sorting and its modified form.
   */
  public static final String SORT_STRING_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.SortString";
  public static final String MODIFIED_SORT_STRING_ATTRIBUTE = "com.sap.portal.pcd.gl.xfs.ModifSortString";
  
  public static final String TARGETRELATION_NAME = "com.sap.portal.pcd.gl.xfs.dl.Target";
  
  /**
   * Type-safe constants compared by identity; the private constructor keeps the set fixed.
   */
  final public static class InitiatingMethod {
  	
  	public static final InitiatingMethod COPY = new InitiatingMethod();
  	public static final InitiatingMethod RENAME = new InitiatingMethod();
  	
  	public static final InitiatingMethod DESTROY = new InitiatingMethod();
  	
  	public static final InitiatingMethod WITHDRAWMODIFICATIONS = new InitiatingMethod();
  	// Constructors
    private InitiatingMethod () {}
  	
  }
  
}
