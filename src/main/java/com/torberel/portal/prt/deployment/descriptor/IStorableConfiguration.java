package com.torberel.portal.prt.deployment.descriptor;

import javax.naming.NamingException;

/**
 * Interface for configurarations to be read from and written to persistent storage.
 * 
 */
public interface IStorableConfiguration extends IConfiguration
{
	/**
	 * Persists the properties; failures come out as NamingException.
	 */
	public void store() throws NamingException;
	
	public void clear() throws NamingException;
	
	public IPropertyList getDefaultProperties() throws NamingException;
}
