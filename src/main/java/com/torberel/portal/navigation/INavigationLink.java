/*
 * Exposes a link's click script and target address as strings.
 */
package com.torberel.portal.navigation;

public interface INavigationLink
{

  String getOnClick();

   String getHREF();

}
