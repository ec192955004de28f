package com.torberel.portal.navigation;

/**
 * Interface for exposing cache management actions
 */
public interface INavigationCacheManager {
    /** the lookup key for the object implementing the interface */
    public static final String KEY = "com.sap.portal.navigation.service.navigationCacheManager";
    
    /**
     * Returns a copy of the cache-configurator that is associated to the cache parameter
     * If you will change this object you will have to apply it by calling to INavigationCacheManager.setCacheConfigurator
     *
     * @param cache Cache unique id
     * 
     * @return CacheConfigurator that is associated to the cache parameter
     */
    public CacheConfigurator getCacheConfigurator(String cache);

    /**
     * Update a cache by oversettting it based on the cache id of the configurator being transfered
     *
     * @param cacheConfigurator Oversets the configurator in the main reopitory
     */
    public boolean setCacheConfigurator(CacheConfigurator cacheConfigurator);

    /**
     * Returnes a list of all registered caches
     */
    public String[] getAllCacheIDs();

    /**
     * Enables or disables the whole caching scheme 
     * 
     * @param enable the new cahce status
     * 
     * @return a list of the enabled caches
     */
    
    public String[] setCacheEnable(boolean enable);
    
    /**
     * Allows to activate a specific cache action on the cache according to its name.
     * if the recursive parameter is true then all associated children caches also will
     * execute the same action.
     * 
     * @param cacheID the name of the cacheID on which the action will be applied
     * @param action the action enumaration that will be applied
     * @param recursive determines if the cacheAction will also be applied on the associated 
     * children caches of the requested cache ID
     * 
     * @return the list of cache IDs that the desired action has been applied
     */
    public String[] applyCacheAction(String cacheID, CacheAction action, boolean recursive);

    /**
     * Allows to activate a specific cache action on the cache according to its name.
     * 
     * @param cacheID the name of the cacheID on which the action will be applied
     * @param action the action enumaration that will be applied
     * @param keys the keys of the data that must be invalidated
     * @param synch if the operation should be synchronious or not
     * @param dependent if there are dependents that should be handled alo by theactivated cache actions
     * 
     * @return the list of cache IDs that the desired action has been applied
     */
    public String[] applyCacheAction(String cacheID,
                                     CacheAction action,
                                     String[] keys,
                                     boolean synch,
                                     boolean dependent);
    
    
    
}
