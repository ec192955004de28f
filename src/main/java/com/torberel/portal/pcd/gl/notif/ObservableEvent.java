/*
 * An event handed to observers, identified only by its type string. UPDATE and DELETION are
 * predefined, and the public constructor can make any other type.
 */
package com.torberel.portal.pcd.gl.notif;

/**
 * An event sent to observers; events are equal when their types are.
 */
public class ObservableEvent {

  public static final ObservableEvent UPDATE = new ObservableEvent("com.sap.pcd.gl.Update");

  public static final ObservableEvent DELETION = new ObservableEvent("com.sap.pcd.gl.Deletion");

  private final String eventType;

  public ObservableEvent(String eventType) {
    this.eventType = eventType;
  }

  public String getEventType() {
    return eventType;
  }

  /**
   * Both equals and hashCode use only the type string, with null handled too, so a new event built
   * with UPDATE's string equals UPDATE and finds it as a map key.
   */
  public boolean equals(Object other) {
    if (!(other instanceof ObservableEvent)) {
      return false;
    }
    String otherType = ((ObservableEvent) other).eventType;
    return eventType == null ? otherType == null : eventType.equals(otherType);
  }

  public int hashCode() {
    return eventType == null ? 0 : eventType.hashCode();
  }

  public String toString() {
    return eventType;
  }
}
