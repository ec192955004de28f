package com.torberel.portal.navigation;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Builds names by cutting "/"-separated segments off the end of the path and appending new ones.
 */
public class DefaultNavigationNamingHandler implements INavigationConnectorNamingHandler {
	
	private static final String DEFAULT_NAV_DELIMITER = "/";
	private static final String PREV_LEVEL_DELIMITER = "..";
	private static final String CURR_LEVEL_DELIMITER = ".";
	private static final String EMPTY_STRING = "";
	
	/**
	 * Created eagerly in the static block; the public constructor still allows further instances.
	 */
	static DefaultNavigationNamingHandler defaultNamingHandler = null;
	
	static {
		defaultNamingHandler = new DefaultNavigationNamingHandler();	
	}
	
	
	/**
	 * Returns the singleton object
	 * 
	 *  @return DefaultNavigationNamingHandler instance
	 */
	public static DefaultNavigationNamingHandler getInstance() {
		return defaultNamingHandler;
	}


	public DefaultNavigationNamingHandler() {}

	/**
	 * The method creates a composite name based on supplied activeNodeURL, NumOfLevelsUp and array of Children.
	 * For example: we have a string like this "com.sap.url/level1/level2" and we want to traverse one level up and than to add "/level3" and "/level4".
	 * This operation will produce the following string: "com.sap.url/level1/level3/level4"		
	 * Note: using 0 for numOfLevelsUp and empety array for childrenArr will force the method to return the same activeNodeURL
	 *
	 *@param activeNodeURL 		The URL to be edited in order to create the composite name.	
	 *@param numOfLevelsUp 			The number of levels that traversed up before appending the children
	 *@param childrenArr 	The array of child levels that should be appended after traversing up
					
	 * @exception NamingException
	 * @return the result composite name
	 */
	public String composeName(Hashtable environment, String activeNodeURL, int numOfLevelsUp, String[] childrenArr) throws NamingException {
	  // Nodes without a full path name do not have any path resolution mechanism
	  if (activeNodeURL == null) {  
		return null;
	  }
	
	  // We remove the final delimtter fron the URL because in all navigation URLS we store, there is
	  // a "/" at the beginning of the the url (that signals the root) and other than that "/" 
	  // there should be no other "/" at the end.
	  if ( activeNodeURL.endsWith(DEFAULT_NAV_DELIMITER) )
          activeNodeURL = activeNodeURL.substring(0, activeNodeURL.length() - 1);
	
	  // Example: "a/b/c" with 1 level up and children {"d"} gives "a/b/d".
	  int index = -1;
	  
	  // we traverse up numOfLevelsUp times
	  for (int i = 0; i < numOfLevelsUp; i++) {
		index = activeNodeURL.lastIndexOf(DEFAULT_NAV_DELIMITER);
		// Going up more levels than the path has delimiters yields null rather than a partial
		// path.
		if (index == -1 ) {
		  return  null;
		}
		else  {
			if(activeNodeURL.substring(0, index + 1).endsWith("://"))
				return null;
			activeNodeURL = activeNodeURL.substring(0, index);
		}
	  }
	
	  // A null or empty children array appends nothing, so 0 levels up returns the trimmed URL.
	  String relChildrenPath = "";
	  // we append each child
	  if (childrenArr != null )
		for (int i = 0; i < childrenArr.length; i++) 
		  relChildrenPath = relChildrenPath + DEFAULT_NAV_DELIMITER + childrenArr[i];
	  
	  activeNodeURL = activeNodeURL + relChildrenPath;
	  return activeNodeURL;  
	}
}
