/*
 * Base for loggers: each level-specific method, in String or StringBuffer form, funnels into the
 * abstract message(level, msg, thr) that subclasses implement. Subclasses first call the protected
 * message(level) filter. That filter compares the level against this instance's logLevel and, for
 * errors when flush-on-error is set, warns and flushes the default logger from LogManager. doLog
 * answers a separate question from LogManager's global state alone.
 */
package com.torberel.portal.design.log;

/**
 * This class is a simple wrapper that either can be used with the textual or
 * xml log format.
 *
 */
public abstract class Logger implements ILogger
{
  private static final boolean DEBUG = false;

  private static final String DEFAULT_LOG = "defaultLog";

  // member variables
  protected final String id;

  /**
   * Takes the global level at construction; subclasses may overwrite it, and message(level)
   * filters against this field rather than the global level.
   */
  protected LogLevel logLevel = LogManager.getLogLevel();

  private Logger()
  {
    this(null);
  }

  Logger(final String id)
  {
    // A null id becomes DEFAULT_LOG here; an empty id is kept as is, and only getId maps it to
    // DEFAULT_LOG.
    this.id = (id == null) ? DEFAULT_LOG : id;
  }

  public String getId()
  {
    return (id == null || id.length() == 0) ? DEFAULT_LOG : id;
  }

  public void flush()
  {
  }

  public boolean doLog(LogLevel logLevel)
  {
    // Disabling wins even over important levels.
    if (LogManager.isLoggingDisabled())
    {
      return false;
    }
    if (logLevel.isImportant())
    {
      return true;
    }
    else
    {
      // The parameter hides the field, so this compares with LogManager's current level, not this
      // logger's own logLevel.
      return (logLevel.compareTo(LogManager.getLogLevel()) <= 0);
    }
  }

  // public methods
  public void debug(String msg)
  {
    debug(msg, null);
  }

  /**
   * The StringBuffer overloads call toString on msg, so a null buffer throws NullPointerException.
   */
  public void debug(StringBuffer msg)
  {
    debug(msg.toString(), null);
  }

  public void debug(StringBuffer msg, Throwable thr)
  {
    debug(msg.toString(), thr);
  }

  public void debug(String msg, Throwable thr)
  {
    message(LogLevel.DEBUG, msg, thr);
  }

  public void info(String msg)
  {
    info(msg, null);
  }

  public void info(StringBuffer msg)
  {
    info(msg.toString(), null);
  }

  public void info(StringBuffer msg, Throwable thr)
  {
    info(msg.toString(), thr);
  }

  public void info(String msg, Throwable thr)
  {
    message(LogLevel.INFO, msg, thr);
  }

  public void importantInfo(StringBuffer msg)
  {
    importantInfo(msg.toString(), null);
  }

  public void importantInfo(StringBuffer msg, Throwable thr)
  {
    importantInfo(msg.toString(), thr);
  }

  public void importantInfo(String msg)
  {
    importantInfo(msg, null);
  }

  public void importantInfo(String msg, Throwable thr)
  {
    message(LogLevel.IMPORTANT_INFO, msg, thr);
  }

  public void warning(StringBuffer msg)
  {
    warning(msg.toString(), null);
  }

  public void warning(StringBuffer msg, Throwable thr)
  {
    warning(msg.toString(), thr);
  }

  public void warning(String msg)
  {
    warning(msg, null);
  }

  public void warning(String msg, Throwable thr)
  {
    message(LogLevel.WARNING, msg, thr);
  }

  public void error(StringBuffer msg)
  {
    error(msg.toString(), null);
  }

  public void error(StringBuffer msg, Throwable thr)
  {
    error(msg.toString(), thr);
  }

  public void error(String msg)
  {
    error(msg, null);
  }

  public void error(String msg, Throwable thr)
  {
    message(LogLevel.ERROR, msg, thr);
  }

  public void fatalError(StringBuffer msg)
  {
    fatalError(msg.toString(), null);
  }

  public void fatalError(StringBuffer msg, Throwable thr)
  {
    fatalError(msg.toString(), thr);
  }

  public void fatalError(String msg)
  {
    fatalError(msg, null);
  }

  public void fatalError(String msg, Throwable thr)
  {
    message(LogLevel.FATAL_ERROR, msg, thr);
  }

  protected final boolean message(final LogLevel level)
  {
    // Important levels always pass; others pass only when this logger's numeric level is not above
    // theirs, e.g. with logLevel at 3 a message at 2 is dropped and one at 3 or 4 passes.
    if (!level.isImportant() && (logLevel.getLevel() > level.getLevel()))
    {
      return false;
    }
    if (LogManager.getFlushOnError() &&
        (level == LogLevel.ERROR || level == LogLevel.FATAL_ERROR))
    {
      final ILogger defaultLogger = LogManager.getLogger();
      // Skipped when this logger is the default logger, so it never sends the notice to itself;
      // the notice goes out at WARNING, so it cannot re-enter this error branch.
      if (!getId().equals(defaultLogger.getId()))
      {
        defaultLogger.warning(new StringBuffer().append("An error occured and has been logged by the ").append(getId()).append(" logger. Please check logFile.").toString());
        defaultLogger.flush();
      }
    }
    return true;
  }


  public abstract void message(LogLevel level, String msg, Throwable thr);
}
