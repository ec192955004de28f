package com.torberel.portal.prt.event;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * The data transfer object, that contains the data of the IPortalRequestEvent. Each object has a set of attributes, 
 * that will be filled with corresponding values by OM interface.
 */

public interface IPortalRequestEventData{
	
	/**
	 * Adds some attribute to the eventData object.
	 */
	void add(String name, String value);

	/**
	 * Removes an attribute from the eventData object.
	 */
	void remove(String name);
	
	/**
	 * removes value from the attribute of eventData.
	 */
	void remove(String name,String value);
	
	/**
	 * Returns an enumeration of all attribute names in this object.
	 */
	Enumeration getAttributesEnumeration();
	
	/**
	 * Returns an array of all attribute names in this object.
	 */
	String[] getAttributeNames();

	/**
	 * Returns an array of all values of the given attribute.
	 */
	String[] getAttributeValues(String name);

	/**
	 * Returns an iterator over all values of the given attribute.
	 */
	Iterator getAttributeValuesIterator(String name);

	/**
	 * Returns an attribute value. If it contains more values returns the first value.
	 */
	String getAttribute(String name);

	/**
	 * Returns url-encoded string supplied by request parameters from the user
	 */	
	String toFormEncodedString();

}
