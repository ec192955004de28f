/*
 * Adds to resource information a string key that is worked out for each portal component request.
 */
package com.torberel.portal.prt.resource;

import com.torberel.portal.prt.component.IPortalComponentRequest;

public abstract interface IRemoteResourceInformation extends IResourceInformation
{
  public abstract String getUniqueKey(IPortalComponentRequest aRequest);
}
