package com.torberel.portal.navigation.cache.util;

/**
 * Checked exception thrown by cache service operations; carries only a message.
 */
public class NavigationCacheException extends Exception {
	/**
	 * Navigation cache exception
	 * @param text
	 */
	public NavigationCacheException(String text) {
    	super(text);
	}

}
