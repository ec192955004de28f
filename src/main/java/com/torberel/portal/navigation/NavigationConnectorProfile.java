package com.torberel.portal.navigation;

import java.util.List;

/**
 * Per-connector caching settings. Each field starts with the default shown unless the matching
 * setter overrides it.
 */
public class NavigationConnectorProfile
{
  
	
	/**
	 * Caching is on by default. A connector must call setCachable(false) to opt out.
	 */
	private boolean isCachable = true;
	private boolean isCacheSynchronizeSupported = false;
	/**
	 * Null means no cached attribute list has been set. Callers of the getter must handle null.
	 */
	private List connectorNodeCachedAttributes = null;
	
	/**
	 * The defaults are 100 for the lifetime and 5000 for the maximum size. The setters store any
	 * int, including zero or negative values, unchecked.
	 */
	private int cacheLifeTime = 100 ;
	private boolean isCachePersisted = false;
	private int cacheMaxSize = 5000;
	
	
	public int getCacheLifeTime() {
		return cacheLifeTime;
	}

	public void setCacheLifeTime(int cacheLifeTime) {
		this.cacheLifeTime = cacheLifeTime;
	}

	
	
	public int getCacheMaxSize() {
		return cacheMaxSize;
	}

	public void setCacheMaxSize(int cacheMaxSize) {
		this.cacheMaxSize = cacheMaxSize;
	}


	public List getConnectorNodeCachedAttributes() {
		return connectorNodeCachedAttributes;
	}
	
	/**
	 * Sets cached attribute names.
	 */
	public void setConnectorNodeCachedAttributes(List connectorNodeCachedAttributes) {
		// Keeps the caller's list reference, so later changes to that list show through the
		// getter.
		this.connectorNodeCachedAttributes = connectorNodeCachedAttributes;
	}



	
	
	/**
	 * Gets whether a connector is allowed to persist nodes' cache. Default is <code>false</code>
	 */
	public boolean isCachePersisted() {
		return isCachePersisted;
	}

	
	/**
	 * Sets whether a connector is allowed to persist nodes' cache. Default is <code>false</code>
	 * @param isCachePersisted
	 */
	public void setCachePersisted(boolean isCachePersisted) {
		this.isCachePersisted = isCachePersisted;
	}


	/**
	 * Gets whether a connector is cachable or not (by default each connector can be cached).
		Default is <code>true</code>
	 */
	public boolean isCachable() {
		return isCachable;
	}


	public void setCachable(boolean isCachable) {
		this.isCachable = isCachable;
	}


  /**
   * Defaults to false until set.
   */
  public boolean isCacheSynchronizeSupported() {
    return isCacheSynchronizeSupported;
  }


  public void setCacheSynchronizeSupported(boolean isCacheSynchronizeSupported) {
    this.isCacheSynchronizeSupported = isCacheSynchronizeSupported;
  }
}
