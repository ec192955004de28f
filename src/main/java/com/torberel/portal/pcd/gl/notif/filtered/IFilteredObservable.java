package com.torberel.portal.pcd.gl.notif.filtered;

import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;

import javax.naming.NamingException;

/**
 * Interface IFilteredObservable.
 */
public interface IFilteredObservable extends IObservable {

	/**
	 * Sets the observer with a given filter object.
	 * After this method has been invoked, the observer is informed about the changes that occurr at the observable object.
	 *
	 * @param observer The IObserver object to inform.
	 * @param filterId The filter_id
	 * @param eventType The event type
	 * 
	 * @throws NamingException
	 */
	public void register(IObserver observer, String filterId, String eventType) throws NamingException;

}
