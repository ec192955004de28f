/*
 * Wraps an integer notification level with value equality; the three constants hold levels 0, 1
 * and 2.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

public class NotificationLevel
{
  public static final NotificationLevel NO_NOTIFICATION = new NotificationLevel(0);
  public static final NotificationLevel SUBTREE_NOTIFICATION = new NotificationLevel(1);
  public static final NotificationLevel FULL_NOTIFICATION = new NotificationLevel(2);

  private int level;

  public NotificationLevel(int notifLevel) {
    level = notifLevel;
  }

  public int getLevel() {
    return level;
  }

  /**
   * Only the level is compared, so new NotificationLevel(1) equals SUBTREE_NOTIFICATION, and
   * hashCode returning the level stays consistent with this.
   */
  public boolean equals(Object obj) {
    if (obj instanceof NotificationLevel) {
      return ((NotificationLevel) obj).getLevel() == getLevel();
    }

    return false;
  }

  public int hashCode() {
    return level;
  }
}
