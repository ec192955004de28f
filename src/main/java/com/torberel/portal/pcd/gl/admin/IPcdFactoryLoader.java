/*
 * Declares access to an IAclFactory, its initialization, and a lookup mapping an old permission
 * name to an updated one.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.acl.IAclFactory;

public interface IPcdFactoryLoader {
  public abstract IAclFactory getAclFactory();
  public abstract void initAclFactory(IAclFactory aAclFactory);
  public abstract String getUpdatedPermissionName(String oldName);
  
}
