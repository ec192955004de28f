/*
 * Runtime exception for a missing profile, whose message is HTML-escaped by its parent.
 */
package com.torberel.portal.prt.runtime;

public class ProfileNotFoundException extends PortalRuntimeException
{
  public ProfileNotFoundException(String aString)
  {
    super(aString);
  }
}
