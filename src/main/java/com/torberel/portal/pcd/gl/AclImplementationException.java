package com.torberel.portal.pcd.gl;

/**
 * Thrown when the ACL implementation of the user management fails behind a PCD ACL.
 */
public class AclImplementationException extends PcdRuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * Wraps the failure raised by the user management ACL implementation.
   */
  public AclImplementationException(Throwable cause) {
    super(cause);
  }
}
