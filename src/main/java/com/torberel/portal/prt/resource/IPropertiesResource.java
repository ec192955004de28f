/*
 * Extends IResource with a tree-shaped view. Each node has a name, a value and named attributes
 * that can be read and set. Its children can be listed all together or by name. The Enumerations
 * are raw, so callers cast each element, and store is declared to throw PortalRuntimeException.
 */
package com.torberel.portal.prt.resource;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.util.Enumeration;

public abstract interface IPropertiesResource extends IResource
{
  public abstract Enumeration getAttributeNames();

  public abstract String getAttributeValue(String aName);

  public abstract void setAttributeValue(String aName, String aValue);

  public abstract String getNodeName();

  public abstract String getNodeValue();

  public abstract Enumeration getChildren();

  public abstract Enumeration getChildren(String aName);

  public abstract void store()
    throws PortalRuntimeException;
}
