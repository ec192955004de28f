package com.torberel.portal.pcd.gl;

/**
 * Whether the PCD is write protected (read-only or NZDM mode) and why.
 */
public class WriteProtectInfo {

  private final boolean writeProtected;

  private final String message;

  /**
   * Immutable after construction; the message is stored as given and may be null.
   */
  public WriteProtectInfo(boolean writeProtected, String message) {
    this.writeProtected = writeProtected;
    this.message = message;
  }

  public boolean isWriteProtected() {
    return writeProtected;
  }

  public String getMessage() {
    return message;
  }
}
