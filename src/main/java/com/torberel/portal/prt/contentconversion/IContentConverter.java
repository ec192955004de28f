/*
 * Declares a single operation that turns a content string into another string for a portal
 * request.
 */
package com.torberel.portal.prt.contentconversion;

import com.torberel.portal.prt.component.IPortalComponentRequest;

public abstract interface IContentConverter
{
  public abstract String convert(String content, IPortalComponentRequest request);
}
