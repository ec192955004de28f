package com.torberel.portal.pcd.config;

import java.util.List;

/**
 * Holds the current configuration and hands it to every registered {@link IConfigurable}, at
 * registration and whenever the configuration changes.
 */
public interface IConfigurationService {

    public IConfiguration getConfiguration();
    /**
     * The list has no element type, so callers must cast each element themselves.
     */
    public List getRegisteredClients();
    public void register(IConfigurable configurable);
    public void unregister(IConfigurable configurable);
    public void rereadConfigurationFiles() throws ConfigurationException;
}
