/*
 * Holds the settings of one cache region (name, size, time to live and a persisted flag) and turns
 * them into a comma-separated string and back. toString writes the four fields in the order
 * region,size,ttl,persisted, and toObject reads them back in that same order.
 */
package com.torberel.portal.navigation.cache.connector;

import java.util.StringTokenizer;

public class CacheConfigContext {

	protected String regionName;

	protected int size;

	protected int ttl;

	protected boolean persisted;

	public CacheConfigContext() {
	}

	public CacheConfigContext(String region, int size, int ttl, boolean persisted) {
		this.regionName = region;
		this.size = size;
		this.ttl = ttl;
		this.persisted = persisted;
	}

	public boolean isPersisted() {
		return persisted;
	}

	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	public String getRegionName() {
		return regionName;
	}

	public void setRegionName(String regionName) {
		this.regionName = regionName;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getTtl() {
		return ttl;
	}

	public void setTtl(int ttl) {
		this.ttl = ttl;
	}

	public String toString() {
		return regionName + "," + size + "," + ttl + "," + persisted;
	}

	public static CacheConfigContext toObject(String cacheConfigStr) {
		CacheConfigContext configObject = null;
		// StringTokenizer skips empty fields, so "nav,,60,true" yields only three tokens and the
		// result is null; any tokens after the fourth are ignored.
		StringTokenizer tokens = new StringTokenizer(cacheConfigStr, ",");

		String regionName = null;
		if (tokens.hasMoreTokens()) {
			regionName = tokens.nextToken();
		}

		String size = null;
		if (tokens.hasMoreTokens()) {
			size = tokens.nextToken();
		}

		String ttl = null;
		if (tokens.hasMoreTokens()) {
			ttl = tokens.nextToken();
		}

		String persisted = null;
		if (tokens.hasMoreTokens()) {
			persisted = tokens.nextToken();
		}

		// An object is built only when all four tokens are present; for example, "nav,100,60,true"
		// gives region "nav", size 100, ttl 60 and persisted true. A non-numeric size or ttl
		// throws NumberFormatException, and any persisted text other than "true" (in any case)
		// becomes false.
		if ((regionName != null) && (size != null) && (ttl != null) && (persisted != null)) {
			configObject = new CacheConfigContext(regionName, new Integer(size).intValue(), new Integer(ttl)
					.intValue(), new Boolean(persisted).booleanValue());
		}
		return configObject;
	}
}
