package com.torberel.portal.pb.iviewdef;

/**
 * How an iView's height is set. The value names its iView property value.
 */
public class IviewHeightType {
  public static final IviewHeightType FIXED = new IviewHeightType("FIXED");
  public static final IviewHeightType AUTOMATIC = new IviewHeightType("AUTOMATIC");
  public static final IviewHeightType FULL_PAGE = new IviewHeightType("FULL_PAGE");

  private final String mm_name;

  public IviewHeightType(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
