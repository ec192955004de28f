package com.torberel.portal.pcd.gl;

/**
 * State of a PCD lock.
 */
public class LockState {

  public static final LockState ACTIVE = new LockState(1);

  public static final LockState INACTIVE = new LockState(2);

  public static final LockState BROKEN = new LockState(3);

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
    return state == 1 ? "ACTIVE" : state == 2 ? "INACTIVE" : state == 3 ? "BROKEN" : String.valueOf(state);
  }
}
