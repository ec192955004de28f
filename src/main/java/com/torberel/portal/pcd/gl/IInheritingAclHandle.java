package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.internal.IEnhancedAclHandle;

/**
 * An ACL handle that inherits the ACL of its parent when it has none of its own.
 */
public interface IInheritingAclHandle extends IEnhancedAclHandle {

  public IAclHandle getParentAclHandle();

  /**
   * Returns the concrete AclHandle, which uses the parent's ACL when the object has none of its
   * own.
   */
  public AclHandle getAclHandleWithInheritedAcl();
}
