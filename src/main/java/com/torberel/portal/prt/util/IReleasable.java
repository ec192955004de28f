package com.torberel.portal.prt.util;

/**
 * Implemented by objects that hold resources to be given back when they are no longer used.
 */
public interface IReleasable {

	/**
	 * Releases internal resources
	 */
	public void release();  
	
}
