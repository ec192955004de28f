/*
 * Resource failure exception that gathers context through setters and appends it to the message.
 * getMessage uses one of two groups of details. If a resource type is set, it adds the component,
 * type, class and resource name lines. Otherwise it adds the non-null location lines that come
 * from setDetail. The same exception can carry both groups, but only one group is ever printed.
 */
package com.torberel.portal.prt.resource;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

public class ResourceException extends PortalRuntimeException
{
  private String mm_docBase = null;
  private String mm_properties = null;
  private String mm_componentName = null;
  private String mm_className = null;
  private String mm_resourceType = null;
  private String mm_resourceName = null;

  public ResourceException(String aString)
  {
    super(aString);
  }

  public ResourceException(Throwable aThrowable)
  {
    super("ResourceException", aThrowable);
  }

  public ResourceException(String aString, Throwable aThrowable)
  {
    super(aString, aThrowable);
  }

  public void setDetail(String aDocBase, IResource aResource)
  {
    this.mm_docBase = aDocBase;
    // A null resource leaves mm_properties null, so its line is omitted. A non-null resource must
    // have resource information, or this throws NullPointerException.
    if (aResource != null)
      this.mm_properties = aResource.getResourceInformation().getSource();
  }

  public void setResourceType(String aResourceType)
  {
    this.mm_resourceType = aResourceType;
  }

  public void setClassName(String aClassName)
  {
    this.mm_className = aClassName;
  }

  public void setComponentName(String aComponentName)
  {
    this.mm_componentName = aComponentName;
  }

  public void setResourceName(String aResourceName)
  {
    this.mm_resourceName = aResourceName;
  }

  public String getMessage()
  {
    // The base text was HTML-escaped by the PortalRuntimeException constructor, but the detail
    // lines added below are not.
    String ls_message = super.getMessage();
    // Once a type is set, all four lines print, and any unset field shows as "null". The docBase
    // and properties lines are then dropped even when set. Example: setResourceType("jsp") alone
    // yields "Component name : null" among the lines.
    if (this.mm_resourceType != null)
    {
      ls_message = ls_message + "\r\nComponent name : " + this.mm_componentName;
      ls_message = ls_message + "\r\nResource type : " + this.mm_resourceType;
      ls_message = ls_message + "\r\nClass for this type : " + this.mm_className;
      ls_message = ls_message + "\r\nResource name : " + this.mm_resourceName;
    }
    else
    {
      if (this.mm_docBase != null)
        ls_message = ls_message + "\r\nCheck the web server dependent path : " + this.mm_docBase;
      if (this.mm_properties != null)
        ls_message = ls_message + "\r\nCheck portal properties path : " + this.mm_properties;
    }
    return ls_message;
  }
}
