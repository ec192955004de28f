/*
 * Declares a service that also acts as a response hook. It is given a request and response and
 * returns a response, and it is passed both again through a completion callback. It also reports
 * its hook type, a converter registry root and a message for content it cannot convert.
 */
package com.torberel.portal.prt.service.contentconversion;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.IResponseHook;

public abstract interface IContentConversionService
  extends IService, IResponseHook
{
  /**
   * Fixed string key under which this service is identified.
   */
  public static final String KEY = "com.sap.portal.runtime.application.contentconversion.contentconversion";
  
  public abstract IPortalComponentResponse getResponseHook(IPortalComponentRequest request, IPortalComponentResponse response);
  
  public abstract void responseHookDone(IPortalComponentRequest request, IPortalComponentResponse response);
  
  public abstract HookType getType();
  
  public abstract String getContentConverterRegistryRoot();
  
  public abstract String getCannotConvertMessage();
}
