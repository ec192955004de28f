package com.torberel.portal.pb.iviewdef;

/**
 * How an iView is put on its page: embedded in it, in its own frame (URL) or pumped. The value names its iView property value.
 */
public class IviewIsolationMode {
  public static final IviewIsolationMode EMBEDDED = new IviewIsolationMode("EMBEDDED");
  public static final IviewIsolationMode URL = new IviewIsolationMode("URL");
  public static final IviewIsolationMode PUMPED = new IviewIsolationMode("PUMPED");

  private final String mm_name;

  public IviewIsolationMode(String name) {
    mm_name = name;
  }

  public String toString() {
    return mm_name;
  }
}
