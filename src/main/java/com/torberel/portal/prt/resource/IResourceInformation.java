/*
 * Describes a resource by component, type and source, and builds its URL for a given request.
 */
package com.torberel.portal.prt.resource;

import com.torberel.portal.prt.component.IPortalComponentRequest;

public abstract interface IResourceInformation
{
  public abstract String getComponent();

  public abstract String getType();

  /**
   * ResourceException shows this value in its message as the portal properties path.
   */
  public abstract String getSource();

  public abstract String getURL(IPortalComponentRequest aRequest);
}
