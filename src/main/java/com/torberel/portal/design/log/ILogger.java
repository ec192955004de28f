/*
 * Declares a logger known by an id, with calls for six levels (debug, info, important info,
 * warning, error, fatal error) that each take a String or StringBuffer and optionally a throwable,
 * plus a general message call with an explicit level, a level test and flush.
 */
package com.torberel.portal.design.log;

public interface ILogger {

  public String getId();

  public void flush();

  /**
   * Tells whether a message at this level would be written; LogManager's null logger always
   * answers false.
   */
  public boolean doLog(LogLevel logLevel);

  public void debug(StringBuffer message);

  public void debug(StringBuffer message, Throwable thr);

  public void debug(String message);

  public void debug(String message, Throwable thr);

  public void info(StringBuffer message);

  public void info(StringBuffer message, Throwable thr);

  public void info(String message);

  public void info(String message, Throwable thr);

    public void importantInfo(StringBuffer message);

    public void importantInfo(StringBuffer message, Throwable thr);

    public void importantInfo(String message);

    public void importantInfo(String message, Throwable thr);

  public void warning(StringBuffer message);

  public void warning(StringBuffer message, Throwable thr);

  public void warning(String messgae);

  public void warning(String message, Throwable thr);

  public void error(StringBuffer message);

  public void error(StringBuffer message, Throwable thr);

  public void error(String message);

  public void error(String message, Throwable thr);

  public void fatalError(StringBuffer message);

  public void fatalError(StringBuffer message, Throwable thr);

  public void fatalError(String message);

  public void fatalError(String message, Throwable thr);
  
  /**
   * Takes the level as a value, so callers can choose it at run time; the file and console loggers
   * do their real work here.
   */
  public void message(LogLevel level, String message, Throwable thr);    
  
}
