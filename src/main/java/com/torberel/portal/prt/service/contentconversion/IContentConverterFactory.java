/*
 * Declares a service that, given a source and a target content type in that order, returns the
 * converter for that pair.
 */
package com.torberel.portal.prt.service.contentconversion;

import com.torberel.portal.prt.component.PortalComponentContentType;
import com.torberel.portal.prt.contentconversion.IContentConverter;
import com.torberel.portal.prt.service.IService;

public abstract interface IContentConverterFactory
  extends IService
{
  public abstract IContentConverter getConverter(PortalComponentContentType sourceType, PortalComponentContentType targetType);
}
