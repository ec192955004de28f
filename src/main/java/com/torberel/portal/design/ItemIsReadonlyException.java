/*
 * A CannotPersistItemException subtype named for a read-only item; it passes the message and
 * preview flag straight to the parent.
 */
package com.torberel.portal.design;

public class ItemIsReadonlyException extends CannotPersistItemException {
  public ItemIsReadonlyException(String message, boolean preview) {
    super(message, preview);
  }
}
