/*
 * Lets an object hand out its IPropertyContent through a single getter.
 */
package com.torberel.portal.prt.registry.runtime;

import com.torberel.portal.prt.registry.content.IPropertyContent;

public abstract interface IPropertyContentProvider
{
  public abstract IPropertyContent getPropertyContent();
}
