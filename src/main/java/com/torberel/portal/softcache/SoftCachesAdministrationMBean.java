package com.torberel.portal.softcache;

/**
 * The Interface lists all the Managed bean methods for PCD Monitoring tool
 */

public interface SoftCachesAdministrationMBean {	
	
	/**
	* This method returns all the applications that have PCD caches
	* @return string listing all the applications separated with comma(",")
	*/
	public String getSoftCachesApplicationNames();
		
	/**
	* Method <CODE>getNumberOfCacheHits</CODE> returns number of successful request to cache
	* @param applicationName name of the application whose caches are queried
	* @return   a <CODE>long</CODE> value
	*/
	public long getNumberOfCacheHits(String applicationName);	
	
	/**
	* Method <CODE>getNumberOfCacheRequests</CODE> returns total number of cache requests made
	* @param applicationName name of the application whose caches are queried
 	* @return   a <CODE>long</CODE> value
	*/
	public long getNumberOfCacheRequests(String applicationName);

  /**
   * Method <CODE>getNumberOfInvalidatedObjects</CODE> returns number of invalidated objects in cache
   *@param applicationName name of the application whose caches are queried
   * @return   a <CODE>long</CODE> value
   */
	public long getNumberOfInvalidatedObjects(String applicationName);
  
  /**
   * Method <CODE>getNumberOfEvictedObjects</CODE> returns number of evicted objects in cache
   *@param applicationName name of the application whose caches are queried
   * @return   a <CODE>long</CODE> value
   */
	public long getNumberOfEvictedObjects(String applicationName);

  /**
   * Method <CODE>getSize</CODE> returns size of cache
   *@param applicationName name of the application whose caches are queried
   * @return   a <CODE>int</CODE> value
   */
	public int getSize(String applicationName);

	/**
	 * Method <CODE>getHitRatio</CODE> returns hit ratio of the cache
	 *@param applicationName name of the application whose caches are queried
	 * @return   a <CODE>int</CODE> value
	 */
	public int getHitRatio(String applicationName);
  
	/**
	 * Method <CODE>resetCounters</CODE> resets the counters of the cache
	 *@param applicationName name of the application whose caches are reset
	 * @return   a <CODE>int</CODE> value
	 */
	public int resetCounters(String applicationName);
	
	/**
	 * Method <CODE>dumpCacheKeys</CODE> dumps all the keys in cache to the trace files
	 *@param applicationName name of the application whose cache keys are dumped
	 * @return   a <CODE>int</CODE> value
	 */
	public int dumpCacheKeys(String applicationName);
	
}
