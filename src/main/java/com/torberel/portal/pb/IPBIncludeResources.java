/*
 * Pairs the cookies and the resources gathered for an include, each returned as an array.
 */
package com.torberel.portal.pb;

import com.torberel.portal.prt.resource.IResource;

import javax.servlet.http.Cookie;

public abstract interface IPBIncludeResources
{
  public abstract Cookie[] getCookies();

  public abstract IResource[] getResources();
}
