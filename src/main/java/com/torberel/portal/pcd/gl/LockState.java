/*
 * An int-valued lock state whose equality and hash rest on the int alone, so a state built from a
 * lock manager's int equals the matching constant.
 */
package com.torberel.portal.pcd.gl;

/**
 * State of a PCD lock.
 */
public class LockState {

  public static final LockState ACTIVE = new LockState(0);

  public static final LockState INACTIVE = new LockState(1);

  public static final LockState BROKEN = new LockState(2);

  private final int state;

  public LockState(int state) {
    this.state = state;
  }

  public int getAsInt() {
    return state;
  }

  public boolean equals(Object other) {
    return other instanceof LockState && ((LockState) other).state == state;
  }

  public int hashCode() {
    return state;
  }

  public String toString() {
    // Values other than 0, 1 and 2 print as the bare number; for example, 5 gives "5".
    return state == 0 ? "ACTIVE" : state == 1 ? "INACTIVE" : state == 2 ? "BROKEN" : String.valueOf(state);
  }
}
