package com.torberel.portal.pcd.gl.util;

/**
 * Lean map whose keys are derived from the stored values through getKey, rather than being stored
 * alongside them.
 */
public abstract class AbstractLeanMap<K, V> {
	// Abstract method to retrieve key from a value
	protected abstract K getKey(V value);
	/**
	 * Associates the specified value with the specified key in this map. If the map previously contained a mapping for this key, the old value is replaced.
	 */
	protected abstract V put(V value);

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 */
	protected abstract V get(Object keyObj);
}
