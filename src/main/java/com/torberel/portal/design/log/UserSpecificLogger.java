package com.torberel.portal.design.log;

import com.torberel.portal.design.ILogEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * This class can be used to log messages at different Levels. The messages are
 * collected for display on the user interface and are also passed on to the
 * default logger.
 */
public class UserSpecificLogger extends Logger
{
  // member variables
  private final List messages = new ArrayList(256);
  private ILogger logger = LogManager.getLogger();

  /**
   * Constructs a simple logger with warning log level and default logger id.
   * The user specific logger also passes messages to the default logger.
   */
  public UserSpecificLogger()
  {
    this(null, null);
  }

  /**
   * Constructs a simple logger with warning log level.
   * The user specific logger also passes messages to the default logger.
   *
   * @param loggerId The id to display messages from this component
   */
  public UserSpecificLogger(String loggerId)
  {
    this(loggerId, null);
  }

  /**
   * Constructs a simple logger with default logger id.
   * The user specific logger also passes messages to the default logger.
   *
   * @param logLevel The log level of this logger, warning if null.
   */
  public UserSpecificLogger(final LogLevel logLevel)
  {
    this(null, logLevel);
  }

  /**
   * Constructs a simple logger
   * The user specific logger also passes messages to the default logger.
   *
   * @param loggerId The id to display messages from this component
   * @param logLevel The log level of this logger, warning if null.
   */
  public UserSpecificLogger(final String loggerId, LogLevel logLevel)
  {
    super(loggerId);
    if (logLevel == null)
    {
      logLevel = LogLevel.WARNING;
    }
    this.logLevel = logLevel;
  }

  /**
   * The entry is stored locally and always forwarded to the default logger. The default logger
   * applies its own filter, whatever this logger decided.
   */
  public void message(LogLevel logLevel, String message, Throwable thr)
  {
    message(logLevel, message, thr, false);
    logger.message(logLevel, message, thr);
  }

  /**
   * The showOnUserInterface flag is not used. Every entry that passes the filter is kept for the
   * user interface.
   */
  public void message(LogLevel logLevel, String message, Throwable thr, boolean showOnUserInterface)
  {
    if (!super.message(logLevel))
    {
      return;
    }
    // Locked on the list, so adds and the copy-and-clear in getLogEntries do not interleave
    // between threads.
    synchronized (messages)
    {
      messages.add(new LogEntry(logLevel, message, thr));
    }
  }

  /**
   * Gets the log entries from this logger and reset the internal messaged stored to an empty list.
   *
   * @return the log entries collected since the last call
   */
  public ILogEntry[] getLogEntries()
  {
    ILogEntry[] result;
    synchronized (messages)
    {
      // Copy and clear run under one lock. An entry added at the same time goes into this result
      // or the next one, and is neither lost nor returned twice.
      result = (ILogEntry[]) messages.toArray(new ILogEntry[messages.size()]);
      messages.clear();
    }
    return result;
  }


  /**
   * Immutable snapshot of one log call, handed out through getLogEntries.
   */
  private class LogEntry implements ILogEntry
  {
    private final LogLevel logLevel;
    private final String message;
    private final Throwable thr;

    LogEntry(final LogLevel logLevel, final String message, final Throwable thr)
    {
      this.logLevel = logLevel;
      this.message = message;
      this.thr = thr;
    }

    public int getLevel()
    {
      return logLevel.getLevel();
    }

    public String getLevelText()
    {
      return logLevel.getLevelText();
    }

    public String getMessage()
    {
      return message;
    }

    public Throwable getThr()
    {
      return thr;
    }

    public String toString()
    {
      return new StringBuffer(128).append(getLevelText()).append(" ").append(getMessage()).toString();
    }
  }
}
