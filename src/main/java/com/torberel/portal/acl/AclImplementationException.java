package com.torberel.portal.acl;

/**
 * Thrown when the ACL implementation of the user management fails.
 */
public class AclImplementationException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public AclImplementationException(Throwable cause) {
    // The cause's message becomes this exception's message; a null cause gives a null message.
    super(cause == null ? null : cause.getMessage(), cause);
  }

  public AclImplementationException(String message) {
    super(message);
  }
}
