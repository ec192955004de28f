package com.torberel.portal.pcd.gl.util.stringpool;

/**
 * Contract for canonicalising strings, so that equal strings share one instance and can be
 * compared with ==.
 */
public interface IStringPool {

	/**
	 * returns a canonical representation for the supplied String.
	 * This means for any implementation of pool() and any two strings s1 and s2:
	 * if s1.equals(s2) then pool(s1) must return the same (==) String instance
	 * as pool(s2)
	 * @param string the string that is to be added to the string pool
	 * @return the canonical string, equal to the input string
	 */
	public String pool(String string);
	
	/**
	 * same as pool; use the pool method instead.
	 * 
	 */
	public String getCanonicalString(String string);

}
