/*
 * Defines a resource that is given its IResourceInformation through init and reports through
 * isAvailable whether it can be used. The string constants name the system resource, the public
 * and private scopes with their "/" separator, and the resource type names.
 */
package com.torberel.portal.prt.resource;

public abstract interface IResource
{
  public static final String SYSTEM_RESOURCE = "system";
  public static final String PUBLIC_SCOPE = "public";
  public static final String PRIVATE_SCOPE = "private";
  public static final String SCOPE_SEPARATOR = "/";
  public static final String APPLET = "applet";
  public static final String CSS = "css";
  public static final String IMAGE = "image";
  public static final String JSP = "jsp";
  public static final String PAGELET = "pagelet";
  public static final String STATIC_PAGE = "page";
  public static final String SCRIPT = "script";
  public static final String PROFILE = "profile";
  public static final String PROPERTY = "property";
  public static final String XML = "xml";

  public abstract void init(IResourceInformation aResourceInformation);

  /**
   * ResourceException.setDetail dereferences this result, so any resource passed there must return
   * non-null here.
   */
  public abstract IResourceInformation getResourceInformation();

  public abstract boolean isAvailable();
}
