package com.torberel.portal.pcd.gl.util;

import java.util.Hashtable;

/**
 * Entry that can be indexed under several key types at once; each key value may be a String or a
 * Vector of Strings.
 */
public interface IMultipleKeyTableEntry {

	/**
	 * Returns a Hashtable containing the keys of this object, where each key is represented by a Hashtable entry consisting of the (name, value) pairs as used in
	 * the keyName/keyValue parameters of {@link MultipleKeyTable#get}.
	 * 
	 * @return A Hashtable with the list of keys represented as Hashtable entries.
	 */
	public Hashtable getKeys();

	/**
	 * @param table Reference of the table containing this object.
	 */
	public void setTable(MultipleKeyTable table);
}
