package com.torberel.portal.pb.iviewdef;

/**
 * Whether an iView's tray shows open or closed. The value names its iView property value.
 */
public class IviewTrayExpansionMode {
  public static final IviewTrayExpansionMode OPEN = new IviewTrayExpansionMode("OPEN");
  public static final IviewTrayExpansionMode CLOSE = new IviewTrayExpansionMode("CLOSE");

  private final String mm_name;

  public IviewTrayExpansionMode(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
