/*
 * Callback contract that maps a name and a portal component profile to another component name.
 */
package com.torberel.portal.pb;

import com.torberel.portal.prt.component.IPortalComponentProfile;

public abstract interface IAPBComponentProvider
{
  public abstract String getAPBName(String name, IPortalComponentProfile profile);
}
