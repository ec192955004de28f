package com.torberel.portal.pcd.gl.notif.filtered;

import com.torberel.portal.pcd.gl.notif.IObserver;

import java.util.HashMap;
import java.util.HashSet;

import javax.naming.Name;
import javax.naming.NamingException;

/**
 * Interface IPcdNotificationFilterManager.
 */
public interface IPcdNotificationFilterManager {

	/** Constant for an empty HashSet of attributeIds. */
	public static final HashSet<String> EMPTY_ATTRIBUTEIDS = new HashSet<String>();
	
	/**
	 * Registers a filter in the PcdNotificationFilterManager.
	 *
	 * @param filter The filter object to register.
	 *
	 * @throws NamingException
	 */
	public void registerFilter(IPcdNotificationFilter filter) throws NamingException;

	/**
	 * Unregisters a filter from the PcdNotificationFilterManager.
	 *
	 * @param filterId The id of the filter to unregister.
	 *
	 * @return The unregistered filter.
	 *
	 * @throws NamingException
	 */
	public IPcdNotificationFilter unregisterFilter(String filterId) throws NamingException;
	
	/**
	 * Unregisters an IObserver for the IObservable with the given unitName and filterId. 
	 * 
	 * @param unitName The PCDName of the IObservable. 
	 * @param observer	The IObserver to remove.
	 * @param filterId	A unique filterId to distinguish among filters.
	 * 
	 * @throws NamingException
	 */	
	public void unregisterObserver(Name unitName, IObserver observer, String filterId) throws NamingException;

	/**
	 * Instantiates a filter of a given class. Registers additional filter specific information.
	 *
	 * @param className The name of the filter implementation to use.
	 * @param filterInfo The HashMap which contains the eventType (ASPECT, DELETE, ...) as key and 
	 *                   a set of attributes. The attributes can be used to filter the event.   
	 *                   Example: event type for which a filter may be instantiated 
	 *                   (like DataChangeEvent.FCD_CHANGE), a set of attributes to filter 
	 *                   (like an ACL) or prerequisites 
	 *                   (like a filter flag that indicates the ownership of an event).                   
	 */
	public IPcdNotificationFilter instantiateFilter(String className, HashMap<String, HashSet<String>> filterInfo) throws NamingException;
	
}
