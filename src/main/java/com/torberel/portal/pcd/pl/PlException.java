/*
 * Naming-exception type for persistence-layer failures. All three constructors end in the
 * two-argument one, which stores the class name in exceptionClassName.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdNamingException;

/** class for PCD exceptions
 */
public class PlException extends PcdNamingException
{
  private static final long serialVersionUID = 1L;
  private static final String myName = "PlException";
  protected String exceptionClassName;

  public PlException (String s, Throwable rootException)
  {
    super(s, rootException);

	this.exceptionClassName = PlException.myName;
  }

  public PlException (String s)
  {
    this(s, null);


  }

  public PlException (Throwable rootException)
  {
    // A cause-only exception uses the class name as its message.
    this(PlException.myName, rootException);
  }
}
