package com.torberel.portal.navigation.cache.util;

/**
 * Cache technology types type-safe enumeration.
 * 
 */
public class CacheTechnologyType {
	
	private String cacheTechnologyType;
	
    private int cacheTechnologyTypeValue = 0;

    /**
     * Creates instances only locally.
     *
     * @param cacheTechnologyType Cache Provider technology type, either CML or JCache.
     * 
     * @param cacheTechnologyTypeValue Cache Provider technology type value, either CML or JCache.
     */
    private CacheTechnologyType(String cacheTechnologyType, int cacheTechnologyTypeValue) {
    	super();
    	this.cacheTechnologyType = cacheTechnologyType;
    	this.cacheTechnologyTypeValue = cacheTechnologyTypeValue;
    }
    
    /**
     * Returns whether the specified object is the same as the current Java object instance.
     *
     * @param obj Reference to a Java object.
     *
     * @return true, if object is the same as the current Java object instance; false, otherwise.
     */
    public final boolean equals(Object obj) {
        // Compares only the numeric value; a non-CacheTechnologyType argument throws
        // ClassCastException and null throws NullPointerException instead of returning false.
        return (this.cacheTechnologyTypeValue == ((CacheTechnologyType) obj).cacheTechnologyTypeValue);
    }
    
    
    /**
     * Returns the Cache technology type name.
     */
    public String toString() {
        return this.cacheTechnologyType;
    }
    
    /** 
     * Translates a string into a cache technology type 'value'. For example, "CML" to CML.
     * @param cacheTechnologyType name of Cache technology type.
     * 
     * @return Cache technology type value.
     */
    public static CacheTechnologyType parseType(String cacheTechnologyType) {
    	// Null, empty or unknown names all map to JCACHE, so parseType never returns null.
    	CacheTechnologyType typeValue = JCACHE;
    	if (null != cacheTechnologyType) {
	    	// CML must match case exactly, while JCACHE is matched ignoring case; "cml" therefore
	    	// yields JCACHE.
	    	if (cacheTechnologyType.compareTo(CML.toString()) == 0) {
	    		typeValue = CML;
	    	}
	    	else if (cacheTechnologyType.equalsIgnoreCase(JCACHE.toString())) {
	    		typeValue = JCACHE;
	    	}
    	}
    	return typeValue;
    }

    /**
	 * Computes a hash code.
	 *
	 * @return The hash code.
	 */
	public int hashCode() {
		int result = (cacheTechnologyType != null ? cacheTechnologyType.hashCode() : 0);
		// Combines name and value, e.g. for CML the result is 29 * "CML".hashCode() + 2.
		result = 29 * result + cacheTechnologyTypeValue;
		return result;
	}

    /** Represents JCache Provider technology type. */
    public static final CacheTechnologyType JCACHE = new CacheTechnologyType("JCACHE", 1);
    
    /** Represents CML Provider technology type. */
    public static final CacheTechnologyType CML = new CacheTechnologyType("CML", 2);
}
