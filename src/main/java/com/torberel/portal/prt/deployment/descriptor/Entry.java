/*
 * Stores a registry entry's XML attributes in a name-to-value map created on the first add; the
 * typed getters read fixed keys such as path, type and rebind, and return null when that attribute
 * was never set.
 */
package com.torberel.portal.prt.deployment.descriptor;

import java.util.HashMap;

////////////////////////////////////////////////////////////////////////////////////////
// Class: Entry
//	A class which represents an entry
////////////////////////////////////////////////////////////////////////////////////////

public class Entry implements IEntry {

	HashMap<String, String> mm_attributeMap = null;

	public Entry() {}

	public String getName() {
		return getAttribute("name");
	}
	public String getApplicationName() {
		return getAttribute("application-name");
	}

	public String getPath() {
		return getAttribute("path");
	}

	public String getType() {
		return getAttribute("type");
	}

	public String getRebind() {
		return getAttribute("rebind");
	}

	protected void addAttribute(String attrName, String attrValue) {
		if (mm_attributeMap == null) {
			mm_attributeMap = new HashMap<String, String>();
		}
		// A repeated attribute name keeps only the last value given.
		mm_attributeMap.put(attrName, attrValue);
	}

	protected String getAttribute(String attrName) {
		if (mm_attributeMap != null) {
			return mm_attributeMap.get(attrName);
		}
		return null;
	}
	public IDescriptor getDescriptor() {
		return null;
	}

}
