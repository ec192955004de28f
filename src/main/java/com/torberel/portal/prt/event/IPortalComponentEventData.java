package com.torberel.portal.prt.event;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * <p>
 * The data transfer object, that contains the data, that 
 * two portal components exchange. Each object has a set of attributes, 
 * that will be filled garanteed by IPortal interface.
 * </p>
 */

public interface IPortalComponentEventData{
	
	/**
	 * Add some attribute to the object. 
	 */
	void add(String name, String value);

	/**
	 * Remove attribute from the object.
	 */
	void remove(String name);
	/**
	 * remove value from list.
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
	 * Returns the actual object attribute 
	 */
	String getAttribute(String name);
	
}
