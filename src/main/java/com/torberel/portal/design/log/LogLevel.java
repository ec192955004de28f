/*
 * Defines a fixed set of log levels, each with a numeric rank, an importance flag and a
 * two-character text used in log output; parse maps such a text back to its level.
 */
package com.torberel.portal.design.log;

import java.lang.reflect.Field;

public class LogLevel implements Comparable {

  /**
   * INFO and IMPORTANT_INFO share rank 2, as do ERROR and FATAL_ERROR at 4; each pair differs only
   * by its important flag and its text.
   */
  public static final LogLevel DEBUG = new LogLevel(1, false, "D ");
  public static final LogLevel INFO = new LogLevel(2, false, "I ");
  public static final LogLevel IMPORTANT_INFO = new LogLevel(2, true, "I!");
  public static final LogLevel WARNING = new LogLevel(3, true, "W ");
  public static final LogLevel ERROR = new LogLevel(4, true, "E ");
  public static final LogLevel FATAL_ERROR = new LogLevel(4, true, "E!");

  private int level;
  private boolean important;
  private String levelText;

  private LogLevel(int level, boolean important, String levelText) {
    this.level = level;
    this.important = important;
    this.levelText = levelText;
  }

  int getLevel() {
    return this.level;
  }

  boolean isImportant() {
    return this.important;
  }

  String getLevelText() {
    return this.levelText;
  }

  public String toString() {
    return this.getLevelText();
  }

    public int compareTo(Object o) {
      // Subtracts this rank from the other's, so ERROR compared with DEBUG gives 1 - 4 = -3 and a
      // sort puts higher ranks first.
      return ((LogLevel)o).getLevel() - this.getLevel();
    }


    public static LogLevel parse(String str) {
      Field[] logLevels = LogLevel.class.getDeclaredFields();
      // fields that are not LogLevel constants fail here and are skipped
      for (int i = logLevels.length; --i >= 0;) {
        try {
          LogLevel ll = (LogLevel) logLevels[i].get(null);
          if (ll.getLevelText().equals(str))
            return ll;
        } catch (Exception ex) {
          ;
        }
      }
      // Any text that matches no constant, including null, falls back to WARNING.
      return LogLevel.WARNING;
    }

}
