package com.torberel.portal.pb.iviewdef;

/**
 * The unit of an iView's fixed height. The value names its iView property value.
 */
public class IviewHeightScaleType {
  private final String mm_name;

  public IviewHeightScaleType(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
