package com.torberel.portal.navigation.cache.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hold only one reference of string attribute keys to save memory.
 *
 */
public class AttributeKeysPool {

	/**
	 * The map is a plain HashMap shared by all callers, guarded by the class lock in
	 * getAttributeKeyRef, and entries are never removed, so it grows with every distinct key.
	 */
	public static Map<String, String > attributeKeysRef = new HashMap<String, String>();
	
	public static synchronized String getAttributeKeyRef(String attributeKey) {
		String ref = attributeKeysRef.get(attributeKey);
		if (ref == null) {
			// Stores a fresh copy as the canonical instance, so later lookups of an equal key all
			// return this same object.
			attributeKeysRef.put(attributeKey, new String(attributeKey));
			ref = attributeKeysRef.get(attributeKey);
		}
		return ref;
	}
	
}
