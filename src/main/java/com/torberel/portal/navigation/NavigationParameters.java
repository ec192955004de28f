package com.torberel.portal.navigation;

import java.util.Collection;
import java.util.HashMap;

/**
 * POJO to hold all navigation parameters and relevant information attached to them at request time.
 */
public class NavigationParameters {
	
	/**
	 * THe hashmap to store all navigation parameters in.
	 */
	private HashMap mm_params = new HashMap();
	
	/**
	 * Adds a navigation parameter and its relevant information to the parameters map.
	 * @param name The name of the parameter.
	 * @param data   The parameters relevant data.
	 */
	public void addNavigationParameter(String name, NavigationParameterData data)
	{
		// A second add with the same name replaces the earlier data. HashMap also accepts a null
		// name or null data.
		mm_params.put(name,data);
	}
	
	/**
	 * Gets a navigation parameter data for the given parameter name.
	 * @param name
	 */
	public NavigationParameterData getNavigationParameter(String name)
	{
		// Returns null both for an unknown name and for a name stored with null data.
		return (NavigationParameterData)mm_params.get(name);
	}
	
	/**
	 * Gets all navigation parameter names.
	 */
	public Collection getParameterNames()
	{
		// Returns the live key view, not a copy. Removing from it removes the parameter, and the
		// iteration order is unspecified.
		return mm_params.keySet();
	}

}
