package com.torberel.portal.pcd.config;

import java.util.Properties;

/**
 * Read access to a set of configuration properties.
 */
public interface IConfiguration {

    public String getProperty(String key);
    /**
     * Unlike the one-argument form, the caller supplies the fallback value here.
     */
    public String getProperty(String key, String defValue);
    public long getLongProperty(String key, long dflt);
    public boolean getBooleanProperty(String key, boolean dflt);
    public Properties getProperties();
}
