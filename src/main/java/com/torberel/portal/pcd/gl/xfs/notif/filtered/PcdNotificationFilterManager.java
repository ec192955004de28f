/*
 * Public entry point for filter management. A single, eagerly created instance forwards the
 * registration and unregistration of filters and observers to the filtered notification engine
 * singleton, and builds attribute filters without registering them.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilter;
import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilterManager;

import java.util.HashMap;
import java.util.HashSet;

import javax.naming.Name;
import javax.naming.NamingException;

public class PcdNotificationFilterManager implements IPcdNotificationFilterManager  {

	private static PcdNotificationFilterManager INSTANCE = new PcdNotificationFilterManager();

	private PcdNotificationFilterManager() {
		;
	}

	public static IPcdNotificationFilterManager getInstance()   {
		return INSTANCE;
	}

	public void registerFilter(IPcdNotificationFilter filter) throws NamingException  {
		XfsFilteredNotificationEngine.getInstance().registerFilter(filter);
	}

	public IPcdNotificationFilter unregisterFilter(String filterId) throws NamingException   {
		return XfsFilteredNotificationEngine.getInstance().unregisterFilter(filterId);
	}

	public void unregisterObserver(Name unitName, IObserver observer, String filterId) throws NamingException   {
		XfsFilteredNotificationEngine.getInstance().unregisterFromNotifications(unitName, observer, filterId);
	}

	/**
	 * The filter is only constructed here and takes effect after a separate registerFilter call.
	 * Its constructor throws NamingException for a bad id, a null attribute set or an attribute id
	 * that is not a valid regular expression.
	 */
	public IPcdNotificationFilter instantiateFilter(String filterId, HashMap<String,HashSet<String> > oClassToAttributeIds) throws NamingException   {
		return new PcdNotificationAttributesFilter(filterId, oClassToAttributeIds);
	}

}
