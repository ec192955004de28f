/*
 * Switches loggers on and off by id and lists their ids.
 */
package com.torberel.portal.design.log;

public interface ILogManager {

  void activateLogger(String logId);
  void deactivateLogger(String logId);
  String [] getActiveLoggerIds();
}
