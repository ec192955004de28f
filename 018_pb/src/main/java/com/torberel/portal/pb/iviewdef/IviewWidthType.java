package com.torberel.portal.pb.iviewdef;

/**
 * How an iView's width is set. The value names its iView property value.
 */
public class IviewWidthType {
  private final String mm_name;

  public IviewWidthType(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
