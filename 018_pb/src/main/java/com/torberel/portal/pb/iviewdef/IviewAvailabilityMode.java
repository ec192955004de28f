package com.torberel.portal.pb.iviewdef;

/**
 * Whether a user may take an iView off a page. The value names its iView property value.
 */
public class IviewAvailabilityMode {
  public static final IviewAvailabilityMode MANDATORY = new IviewAvailabilityMode("MANDATORY");
  public static final IviewAvailabilityMode AVAILABLE = new IviewAvailabilityMode("AVAILABLE");

  private final String mm_name;

  public IviewAvailabilityMode(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
