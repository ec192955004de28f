package com.torberel.portal.pcd.gl;

/**
 * Thrown at commit when an object was changed in the database after this transaction read it.
 */
public class PcdInconsistentUpdateException extends PcdRuntimeException {

  private static final long serialVersionUID = 1L;

  private final byte[] objectId;

  public PcdInconsistentUpdateException(byte[] objectId, String message) {
    super(message);
    // The array is kept as given, not copied, so later changes by the caller show through
    // getObjectId.
    this.objectId = objectId;
  }

  public byte[] getObjectId() {
    return objectId;
  }
}
