package com.torberel.portal.security.usermanagement;

import java.util.Properties;

/**
 * The repositories (data sources) the user management is configured with.
 */
public interface IRepositories {
    public String[] getRepositoryNames();

    public IRepository getRepository(String repositoryName);

    public void addRepository(IRepository repository);

    public Properties getUMProperties();

    public String getUMPropertiesFileLocation();
}
