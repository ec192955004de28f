package com.torberel.portal.navigation.cache.connector.management.learning;

import com.torberel.portal.prt.service.IService;

import java.util.List;

/**
 * Service controlling the cache learning of navigation node properties and locales.
 */
public interface ICacheLearning extends IService {

    /**
     * Lookup key used with PortalRuntime getService to obtain this service.
     */
    public static final String KEY = "com.sap.portal.navigation.service.CacheLearningService";


    /**
     * Returns the list of navigation node properties currently to be loaded.
     */
    public List<String> getCurrentNavNodePropertiesAndGetters();

    /**
     * Returns the default list of navigation node properties.
     */
    public List<String> getDefaultNavNodePropertiesAndGetters();

    /**
     * Will disable the learning process
     */
    public void disableCacheLearning();

    /**
     * Will enable the learning process
     */
    public void enableCacheLearning();

    /**
     * Will reset the learning service to its initial state
     */
    public void resetCacheLearning();

    /*lists of locales for which we want to learn and cache
    */
    public List<String> getCacheLearningLocaleList();


    /**
     * Reports whether learning is currently on, as switched by enableCacheLearning and
     * disableCacheLearning.
     */
    public boolean isCacheLearningEnabled();

}
