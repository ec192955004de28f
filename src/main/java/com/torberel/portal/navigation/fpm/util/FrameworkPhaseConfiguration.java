/*
 * Holds two framework attribute names, grouped in attributeNames, and a flag key, matching the
 * array and flag-key parameters of the inherited storeRelatedAttributesInSharedStorage.
 */
package com.torberel.portal.navigation.fpm.util;

public class FrameworkPhaseConfiguration extends PhaseConfiguration {
	
	public static final String ATTR_NAME_NAVIGATION_LEVELS = "com.sap.portal.navigation.levels";	
	public static final String ATTR_NAME_HELP_IMPLEMENTATION = "com.sap.portal.navigation.helpImplementation";
	public static String[] attributeNames = { ATTR_NAME_NAVIGATION_LEVELS, ATTR_NAME_HELP_IMPLEMENTATION };
	
	public static final String FLAG_INITIAL_STORE_DONE = "framework.flag.intialStorage";
	

}
