package com.torberel.portal.pcd.gl.notif.filtered;

/**
 * Interface IPcdNotificationFilter
 * <p>
 * This interface defines the minimal properties of a filter which allows to be registered as a filter with the PcdNotificationFilterManager.
 * It has do be implemented by any custom filter implementations which are used to filter events.
 * 
 */
public interface IPcdNotificationFilter {

	/**
	 * Returns the filter_id.
	 * @return The filter_id.
	 */
	public String getFilterId();
}
