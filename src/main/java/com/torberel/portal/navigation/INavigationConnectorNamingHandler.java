package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * The interface is responsible to resolve composite name based on supplied activeNodeURL, NumOfLevelsUp and array of Children.
 */
public interface INavigationConnectorNamingHandler {
	
	/**
	 * The method creates a composite name based on supplied activeNodeURL, NumOfLevelsUp and array of Children.
	 * For example: we have a string like this "com.sap.url/level1/level2" and we want to traverse one level up and than to add "/level3" and "/level4".
	 * This operation will produce the following string: "com.sap.url/level1/level3/level4"
	 * Note: using 0 for numOfLevelsUp and empety array for childrenArr will force the method to return the same activeNodeURL
	 *
	 * @param activeNodeURL 		current active node that serves as base for the creation of the new composite name. 
	 * @param numOfLevelsUp 			the number of levels that should be traversed before appending new levels. 
	 * @param childrenArr 	an array reperesening the appended levels to the node
	 * @exception NamingException
	 * @return 							the result composite name.
	 */
	public String composeName(Hashtable environment, String activeNodeURL, int numOfLevelsUp, String[] childrenArr) throws NamingException;
		
}
