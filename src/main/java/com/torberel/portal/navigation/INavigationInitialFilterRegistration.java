package com.torberel.portal.navigation;

/**
 * Filters are keyed by string, so registering again under the same key is expected to replace the
 * earlier filter.
 */
public interface INavigationInitialFilterRegistration {

	/**
	 * Registers a new initial nodes filter with the NavigationManager.
	 */
	public void registerInitalNodesFilter(String key, INavigationInitialNodesFilter filter);
	
	/**
	 * Unregisters an initial nodes filter.
	 */
	public void unregisterInitialNodesFilter(String key);

}
