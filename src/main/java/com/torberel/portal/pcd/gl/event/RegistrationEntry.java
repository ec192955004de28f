/*
 * Holds one listener registration as a root-folder prefix plus an exact object class, and answers
 * whether a notified unit matches both.
 */
package com.torberel.portal.pcd.gl.event;

public class RegistrationEntry {

	private String rootFolder;
	private String objectClass;
	private PcdListener listener;

	public RegistrationEntry(String rootFolder, String objectClass, PcdListener l) {
		this.rootFolder = rootFolder;
		this.objectClass = objectClass;
		this.listener = l;
	}

	public boolean isInterestedIn(String aUnitName, String anObjectClass) {
		// A null unit name or class never matches. rootFolder is a plain string prefix, so "a/b"
		// matches both "a/b/c" and "a/bc".
		boolean result = aUnitName != null && anObjectClass != null;
		result = result && aUnitName.startsWith(rootFolder);
		result = result && anObjectClass.equals(objectClass);
		return result;
	}

	public PcdListener getListener() {
		return listener;
	}
}
