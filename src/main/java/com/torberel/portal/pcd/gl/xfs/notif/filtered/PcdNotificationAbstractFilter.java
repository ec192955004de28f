package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilter;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;

import javax.naming.NamingException;

public abstract class PcdNotificationAbstractFilter implements IPcdNotificationFilter  {

	String filterId;

	public String getFilterId()   {
		return filterId;
	}

	/**
	 * The id is checked because it is carried inside the ';'-separated cross-server message. The
	 * limit is 64 characters; a null id is accepted unchecked.
	 */
	public PcdNotificationAbstractFilter(String filterId) throws NamingException   {
		if (filterId != null)   {
			if (filterId.contains(EventSummary.MESSAGE_SEPERATOR))   {
				throw new NamingException("Filter id cannot contain " + EventSummary.MESSAGE_SEPERATOR);
			}

			if (filterId.length() > 64)   {
				throw new NamingException("Filter id must be not more than 64 characters long");
			}
		}

		this.filterId = filterId;
	}

	/**
	 * Determines if an event notification against a registered unit will trigger a listener.
	 * If false is returned this will indicate that this Pcd listener should not be notified against this
	 * specific event.
	 * The default implementation always returns false.
	 * @param notifItems - notification items of the change
	 * @param newUnit - the new value of the unit that triggered the notification
	 * @param oldUnit - the old value of the unit that triggered the notification
	 * @param eventType - the type of event that triggered the filter.
	 * @return true if the listener should be notified
	 */
	 public boolean match(NotifItems notifItems, Object newUnit, Object oldUnit, EventSummary.EventType eventType)  {
		 // The base filter never matches on its own, so subclasses make the real decision.
		 return false;
	 }
}
