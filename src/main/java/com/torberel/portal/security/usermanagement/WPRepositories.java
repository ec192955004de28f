/*
 * Collects user-management repositories into a map keyed by repository name. The no-argument
 * constructor walks the persistence adapters of the UserPersistenceManager singleton and registers
 * each non-null data source; a later entry with the same name replaces an earlier one.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

public class WPRepositories implements IRepositories {

	private HashMap repositories = null;
	private UserPersistenceManager upm = null;

	public WPRepositories() {
		repositories = new HashMap();
		upm = UserPersistenceManager.getInstance();
		
		if (upm != null)
		{
			Iterator itAdapters = upm.getPersistenceAdapters();
			while (itAdapters != null && itAdapters.hasNext()) 
			{
				IUserPersistence up = (IUserPersistence)itAdapters.next();
				if (up != null)
				{
					IRepository dataSource = 
						((IRepository)up.getDataSource());
					if (dataSource != null)
						repositories.put(dataSource.getName(), dataSource);

				}
			}
		}
	}

	/**
	 * Runs the adapter scan first, so this repository replaces any adapter source registered under
	 * the same name.
	 */
	public WPRepositories(DataSource repository) {
		this();
		if (repository != null)
			this.repositories.put(repository.getName(), repository);
	}

	public String[] getRepositoryNames() {
		return (String[]) repositories.keySet().toArray(new String[] {});
	}

	public IRepository getRepository(String repositoryName){
		return (IRepository) repositories.get(repositoryName);
	}

	public void addRepository(IRepository repository) {
		if (repository != null)
			this.repositories.put(repository.getName(), repository);
	}

	public Properties getUMProperties() {
		Properties params = null;
		try {
			// An IOException is swallowed and null is returned.
			Parameters.getInstance();
			params = Parameters.getProperties();
		} catch (IOException ex) {
		}
		return params;
	}
	public String getUMPropertiesFileLocation() {
		return Parameters.getResourcePath();
	}

}
