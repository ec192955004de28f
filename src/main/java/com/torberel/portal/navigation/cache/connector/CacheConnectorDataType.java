/*
 * Fixed set of cache data kinds, exposed as the two constants INITIAL_NODES (value 1) and NODES
 * (value 2), with a private constructor. parseType maps a display name onto one of these shared
 * instances.
 */
package com.torberel.portal.navigation.cache.connector;

public class CacheConnectorDataType {
	private String cacheDataType;
	private int cacheDataTypeValue = 0;

	private CacheConnectorDataType(String cacheDataType, int cacheDataTypeValue) {
		this.cacheDataTypeValue = cacheDataTypeValue;
		this.cacheDataType = cacheDataType;
	}

	/**
	 * Equality looks only at the numeric value, not the display name.
	 */
	public boolean equals(Object obj) {
		CacheConnectorDataType other = (CacheConnectorDataType) obj;
		return (cacheDataTypeValue == other.cacheDataTypeValue);
	}

	public String toString() {
		return cacheDataType;
	}

	public int hashCode() {
		int result;
		result = (cacheDataType != null ? cacheDataType.hashCode() : 0);
		result = 29 * result + cacheDataTypeValue;
		return result;
	}

	/**
	 * Matches the display names without regard to case, so "nodes" returns NODES; null or any
	 * other text returns null.
	 */
	public static CacheConnectorDataType parseType(String cacheDataType) {
		CacheConnectorDataType cacheDataTypeObj = null;
		if (cacheDataType != null) {
			if (INITIAL_NODES.toString().equalsIgnoreCase(cacheDataType)) {
				cacheDataTypeObj = INITIAL_NODES;
			}

			else if (NODES.toString().equalsIgnoreCase(cacheDataType)) {
				cacheDataTypeObj = NODES;

			}

		}

		return cacheDataTypeObj;

	}

	public static final CacheConnectorDataType INITIAL_NODES = new CacheConnectorDataType(
			"InitialNodes", 1);

	public static final CacheConnectorDataType NODES = new CacheConnectorDataType("Nodes", 2);

}
