package com.torberel.portal.pb.iviewdef;

/**
 * The unit of an iView's width. The value names its iView property value.
 */
public class IviewWidthScaleType {
  private final String mm_name;

  public IviewWidthScaleType(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
