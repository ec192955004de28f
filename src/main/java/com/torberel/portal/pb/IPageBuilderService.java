/*
 * Service contract for registering and removing providers that map a name and profile to a
 * component name, each registered with an int priority, and for asking the service for that mapped
 * name.
 */
package com.torberel.portal.pb;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.service.IService;

public abstract interface IPageBuilderService extends IService
{
  public static final String KEY = "com.sap.portal.pagebuilder.PageBuilderService";
  public static final String DEFAULT_AJAX_PB_COMPONENT = "com.sap.portal.pb.ajax.AjaxPageBuilder";

  public abstract void reqisterAPBComponentProvider(IAPBComponentProvider provider, int priority);

  public abstract void unreqisterAPBComponentProvider(IAPBComponentProvider provider);

  public abstract String getAPBComponentName(String name, IPortalComponentProfile profile);
}
