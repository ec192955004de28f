/*
 * Runtime exception for load failures that passes each constructor form straight to
 * PortalRuntimeException, including its message escaping.
 */
package com.torberel.portal.prt.runtime;

public class PortalLoadException extends PortalRuntimeException
{
  public PortalLoadException(String aString)
  {
    super(aString);
  }

  public PortalLoadException(Throwable aThrowable)
  {
    // Ends up with the message "PortalRuntimeException" and the throwable as its cause.
    super(aThrowable);
  }

  public PortalLoadException(String aString, Throwable aThrowable)
  {
    super(aString, aThrowable);
  }
}
