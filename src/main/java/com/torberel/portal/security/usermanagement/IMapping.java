package com.torberel.portal.security.usermanagement;

import java.util.Collection;

public interface IMapping {
	/**
	 * This method initializes the real implemented IMapping class.
	 * @param config file of the related Adapter
	 */
	public void initConfig(String config);
	
	/**
	 * Returns all available Adapter specific attributes.
	 * @return Collection of IMappingMetaData
	 */
	public Collection getAdapterAttributes(String config);
}
