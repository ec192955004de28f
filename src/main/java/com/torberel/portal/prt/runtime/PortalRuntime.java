/*
 * Static access point for the logger context, the version string and the runtime resources. The
 * fields are protected and set from outside this class. Until they are set, every getter returns
 * null, which the exception classes check for during startup.
 */
package com.torberel.portal.prt.runtime;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.logger.ILoggerContext;

public class PortalRuntime
{
  protected static ILoggerContext m_loggerContext;
  protected static String m_version = null;
  protected static IPortalRuntimeResources m_resources = null;

  protected PortalRuntime()
  {
  }

  public static ILogger getLogger(String aLoggerName)
  {
    // Null until a logger context is set, and callers such as the exception static blocks test for
    // it.
    if (m_loggerContext == null)
      return null;
    return m_loggerContext.getLogger(aLoggerName);
  }

  public static ILogger getLogger()
  {
    if (m_loggerContext == null)
      return null;
    return m_loggerContext.getLogger();
  }

  public static String getVersion()
  {
    return m_version;
  }

  public static IPortalRuntimeResources getRuntimeResources()
  {
    return m_resources;
  }
}
