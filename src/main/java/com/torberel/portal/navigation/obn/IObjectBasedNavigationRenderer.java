/*
 * Renderer for object-based navigation that exposes its items as a raw List and renders itself
 * given a portal component request and response.
 */
package com.torberel.portal.navigation.obn;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

import java.util.List;

public interface IObjectBasedNavigationRenderer {

  public List getItems();
  public void render(IPortalComponentRequest request, IPortalComponentResponse response);
}
