/*
 * Map of notification filters keyed by their own filter id, which getKey derives from each stored
 * filter so that put takes only the value. Every public accessor is synchronized on the map, so
 * registration and lookup can run from different threads.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.notif.filtered.IPcdNotificationFilter;
import com.torberel.portal.pcd.gl.util.AbstractLeanHashMap;

import java.util.Collection;

public class NotificationFiltersHashMap extends AbstractLeanHashMap<String,PcdNotificationAbstractFilter> {

	public NotificationFiltersHashMap()   {
		super();
	}

	public NotificationFiltersHashMap(int initialCapacity)   {
		super(initialCapacity);
	}

	@Override
	protected String getKey(PcdNotificationAbstractFilter value) {
		return value.getFilterId();
	}

	@Override
	public synchronized PcdNotificationAbstractFilter put(PcdNotificationAbstractFilter filter)   {
		return super.put(filter);
	}

	public synchronized IPcdNotificationFilter get(java.lang.String key)   {
		return super.get(key);
	}

	public synchronized IPcdNotificationFilter remove(java.lang.String key)   {
		return super.remove(key);
	}

	@Override
	public synchronized Collection<PcdNotificationAbstractFilter> values()   {
		return super.values();
	}

}
