/*
 * Declares one cached entry of rendered component output. It carries the content string, a
 * timestamp, a validity period, resources, cookies, content type, validation key, cache node
 * references, theme, revision number, an obsolete flag and a browser caching mode, most of them as
 * getter/setter pairs. Component name, caching level and key have getters only.
 */
package com.sap.portal.prt.service.cache;

import com.torberel.portal.prt.component.CachingLevel;
import com.torberel.portal.prt.component.PortalComponentContentType;

import java.util.Vector;

public interface ICacheContent
{
	/**
	 * Three distinct int codes, 0, 1 and 2, of the same int type that setBrowserCache takes and
	 * getBrowserCache returns.
	 */
	public static final int BROWSER_CACHE = 0;
	public static final int NO_BROWSER_CACHE = 1;
	public static final int BROWSER_CACHE_ONLY = 2;
	
	  /**
	   * Component name, caching level and key, together with getTheme, line up with the four
	   * arguments of IPRTCacheService.getCacheContent.
	   */
	  public CachingLevel getCachingLevel();
	  
	  public String getComponentName();
	  
	  public String getKey();
	  
	  public String getCachingLevelKey();
	  
	  public String getLocalRevisionNumber();
	  
	
	public String getContent();
	
	public void setContent(String content);

	public void setNodeMark(String fileName);

	public String getNodeMark();
		
	public long getTimestamp();
	
	public void setTimestamp(long timestamp);

	/**
	 * Resources, cookies and cache node references use raw Vectors, so the compiler does not check
	 * their element types.
	 */
	public void setResources(Vector resources);
	
	public Vector getResources();

	public void setCookies(Vector cookies);
	
	public Vector getCookies();

	public void setContentObsolete(boolean co);

	public boolean getContentObsolete();
	
	public void setContentType(PortalComponentContentType contentType);
	
	public PortalComponentContentType getContentType();
	
	public void clear();
		
	public void setValidationKey(String validationKey);

	public String getValidationKey();

	public void setCacheNodesRefs(Vector cacheNodesRefs);
	
		/**
	   * Set a cache invalidation period 
     */
	  public void setValidityPeriod(long period);
	  
	/**
	   * Get a cache invalidation period
     */
 	public long getValidityPeriod();
	
	public Vector getCacheNodesRefs();
	
	/**
	 * Sets a theme value   
	 */
	public void setTheme(String theme);
	
	/**
	 * Return a theme value
	 */
	public String  getTheme();
	/**
	 * Sets a value for local revision  
	 */
	public void setLocalRevisionNumber(String localRevisionNumber);
	
	public void setBrowserCache(int value);
	
	public int getBrowserCache();
}
