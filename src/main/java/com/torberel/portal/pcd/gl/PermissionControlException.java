/*
 * A permission failure raised as a checked naming exception. It can carry the name of the denied
 * object, a flag for partial completion and a chain of further exceptions, so several denials can
 * be reported as one.
 */
package com.torberel.portal.pcd.gl;

/**
 * Thrown when the principal lacks a permission on a PCD object.
 */
public class PermissionControlException extends PcdNamingException implements IExceptionSequence {

  private static final long serialVersionUID = 1L;

  private String objectName;

  private boolean partialCompletion;

  private IExceptionSequence next;

  public PermissionControlException(String message) {
    super(message);
  }

  /**
   * A non-null objectName is appended to the message. PcdPersRootContext.checkPermission passes
   * the permission there, giving "Access to personalization data denied: Pcd.Write".
   */
  public PermissionControlException(String message, String objectName) {
    super(objectName == null ? message : message + ": " + objectName);
    this.objectName = objectName;
  }

  public PermissionControlException(String message, Throwable exception) {
    super(message, exception);
  }

  public String getObjectName() {
    return objectName;
  }

  public void setPartialCompletion(boolean partialCompletion) {
    this.partialCompletion = partialCompletion;
  }

  public boolean isPartialCompletion() {
    return partialCompletion;
  }

  /**
   * Adds at the end of the chain: each link hands the exception on to its successor, so the order
   * of addition is kept.
   */
  public void addException(IExceptionSequence exception) {
    if (next == null) {
      next = exception;
    } else {
      next.addException(exception);
    }
  }

  public IExceptionSequence getNextException() {
    return next;
  }
}
