/*
 * Declares the portal service that stores each user's navigation personalization: a text value for
 * the initial nodes, a timestamp, and named tabsets with a default one. Implementations are looked
 * up under KEY. Most per-user calls take an IUser, while the calls that clear or list everything
 * take a portal request.
 */
package com.torberel.portal.navigation;

import com.sap.security.api.IUser;
import com.torberel.portal.navigation.tabset.ITabsets;
import com.torberel.portal.navigation.tabset.IUserTabset;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.service.IService;

import javax.servlet.http.HttpServletRequest;

public interface IInitialNodesPersonalizationService extends IService {

	public final static String KEY = "com.sap.portal.navigation.service.InitialNodesPersonalizationService"; // the service name

	public String getPersonalizedData(IUser user);

	/**
	 * Variant of the getter that also takes a userVisibilityMode string; the setter at 651 takes
	 * the same extra argument.
	 */
	public String getPersonalizedData(IUser user, String userVisibilityMode);

	public void setPersonalizedData(String navigationNodesType, IUser user);

	public void setPersonalizedData(String navigationNodesType, IUser user, String userVisibilityMode);

	public boolean clearPersonalizedData(IUser user);

	public boolean clearAllPersonalizedData(IPortalComponentRequest request);

	public String getPersonalizationTimestamp(IUser user);

	public ITabsets getUserTabsets(IUser user);

	public void setUserTabsets(IUser user, ITabsets userTabsets);

	/**
	 * Two ways to fetch every tabset: from a user plus a servlet request, or from a portal request
	 * alone.
	 */
	public ITabsets getAllTabsets(IUser user, HttpServletRequest request);

	public ITabsets getAllTabsets(IPortalComponentRequest request);

	public IUserTabset getTabset(IUser user, String tabsetId);

	public void setTabset(IUser user, String tabsetId, String tabsetValue);

	/**
	 * Overload that takes NavigationNodes instead of a String value for the tabset.
	 */
	public void setTabset(IUser user, String tabsetId, NavigationNodes navNodes);

	public String getDefaultTabsetId(IUser user);

	public void setDefaultTabset(IUser user, String tabsetId);

	public int getTabsetsMinSize();

	public boolean isTabsetsEnabled();
}
