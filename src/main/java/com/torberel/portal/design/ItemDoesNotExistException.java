/*
 * A CannotPersistItemException subtype named for a missing item; it passes the message and preview
 * flag straight to the parent.
 */
package com.torberel.portal.design;

public class ItemDoesNotExistException extends CannotPersistItemException {
  public ItemDoesNotExistException(String message, boolean preview) {
    super(message, preview);
  }
}
