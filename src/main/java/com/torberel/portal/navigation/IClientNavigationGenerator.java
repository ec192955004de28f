package com.torberel.portal.navigation;

public interface IClientNavigationGenerator {
	/**
	 * Display targets for the int showIn parameter of the String-returning methods.
	 */
	public final static int SHOW_INPLACE = 0;
	public final static int SHOW_EXTERNAL = 1;
	public final static int SHOW_EXTERNAL_PORTAL = 2;

	
	/**
	 * Legacy variant that returns the script text; the overload taking NavigationParameters
	 * returns an INavigationLink instead.
	 */
	String createAbsoluteNavigateClientCall(
		String iviewURL,
		int showIn,
		String windowName,
		String name);

	/**
	 * Generates a client navigation call (JavaScript) to an absolute location given by a url.
	 *  
	 * @param specification - a String representing the navigation specification (iviewURL).
	 * @param navigationParameters - navigation parameters.
	 * @param navigationSettings - navigation settings.
	 * @exception IllegalArgumentException in case of null or empty String specification
	 * @return navigation client object
	 */
	INavigationLink createAbsoluteNavigateClientCall(String specification, NavigationParameters navigationParameters, NavigationSettings navigationSettings);

	/**
	 * Legacy relative form; childrenArr and numOfLevelUp follow the same rules as composeName.
	 */
	String createRelativeNavigateClientCall(
		String iviewURL,
		int showIn,
		String [] childrenArr,
		int numOfLevelUp,
		String windowName,
		String name);
	
	/**
	 * Generates a client navigation call (JavaScript) to a location that is relative to the active node.
	 * 
	 * @param specification - a String representing the navigation specification (iviewURL).
	 * @param numberOfLevelsUp - number of levels up 
	 * @param children - an array of Strings representing the children names.
	 * @param navigationParameters - navigation parameters.
	 * @param navigationSettings - navigation settings.
	 * @exception IllegalArgumentException in case of null or empty String specification
	 * @return navigation client object
	 */
	INavigationLink createRelativeNavigateClientCall(String specification, int numberOfLevelsUp, String [] children, NavigationParameters navigationParameters, NavigationSettings navigationSettings);
	
	/**
	 * Generates a client navigation call (JavaScript) to an object given by its object type and object id.
	 * 
	 * @param objectName - the name of the object.
	 * @param objectType - the type of the object.
	 * @param displayFrame - a String representing the display frame.
	 * @param qualifiedName - the qualified name of the object.
	 * @return navigation client call
	 */
	public String createObjectNavigateClientCall(String objectName, String objectType, String displayFrame, String qualifiedName);

}
