package com.torberel.portal.pcd.gl;

/**
 * Direction of relations listed for an object: those it is the source of, the target of, or
 * both.
 */
public final class RelationDirection {

  public static final RelationDirection SOURCE = new RelationDirection("SOURCE");

  public static final RelationDirection TARGET = new RelationDirection("TARGET");

  private final String name;

  /**
   * The private constructor limits instances to the constants, so comparing with == is enough.
   */
  private RelationDirection(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
