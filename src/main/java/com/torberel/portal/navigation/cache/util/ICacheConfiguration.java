package com.torberel.portal.navigation.cache.util;

/**
 * ICacheConfiguration defines the configuration of a Cache Region.
 * 
 */
public interface ICacheConfiguration {

    /**
     * Returns whether the module cache is defined as enabled or disabled for the calling module.
     * 
     * @return true, if the calling module cache is enabled; false, otherwise.
     */
    public boolean isCacheEnabled();
    
    /**
     * Defines the calling module cache state as enabled or disabled.
     * 
     * @param   cacheEnabled   Specifies module cache state.
     */
    public void setCacheEnabled( boolean cacheEnabled );
    
    /**
     * Returns whether the module cache is defined as persisted or not for the calling module.
     * 
     * @return true, if the calling module cache is defined as persisted; false, otherwise.
     */
    public boolean isCachePersisted();
    
    /**
     * Defines the calling module cache state as persisted or not.
     * 
     * @param   persisted   Specifies module cache state.
     */
    public void setCachePersisted( boolean persisted );
    
    /**
     * Gets lifetime that determines the interval in milliseconds measured from the
     * instant the data objects enter the cache.
     * 
     * @return module cache lifetime.
     */
    public long getLifeTime();
    
    /**
     * Sets lifetime that determines the interval in milliseconds measured from the
     * instant the data objects enter the cache.
     *
     * @param   lifeTime   time reference to set.
     */
    public void setLifeTime(long lifeTime);
    
    /**
     * Gets maximum cache size which defines the number of data objects the cache
     * is permitted to hold at any one time.
     * 
     * @return Maximum allowed cache size.
     */
    public int getMaxSize();
    
    /**
     * Sets maximum cache size which defines the number of data objects the cache
     * is permitted to hold at any one time.
     *
     * @param  maxSize   Maximum allowed cache size.
     */
    public void setMaxSize(int maxSize);   
    
    /**
     * Gets the name of the Cache Region to select.
     * 
     * @return name of the Cache Region to select.
     */
    public String getRegionName();
    
    /**
     * Sets the name of the Cache Region to select.
     * 
     * @param   regionName   name of the Cache Region to set in the Cache Configuration.
     */
    public void setRegionName( String regionName );
      
    /**
     * Get the last time (UTC in miliseconds) the cache was cleared.
     * 
     * @return Last clear timestamp.
     */
    public long getLastClearTimestamp();

    /**
     * Set last time (UTC in miliseconds) the cache was cleared.
     * 
     * @param lastClearTimestamp Last clear timestamp.
     */
    public void setLastClearTimestamp( long lastClearTimestamp );
    
    /**
     * Returns whether the configuration is valid or not.
     * 
     * @return true, if the configuration is valid; false, otherwise.
     */
    public boolean isConfigurationValid();
    
    /** Reloads configuration from storage */
    public void reloadConfiguration();
}
