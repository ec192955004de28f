/*
 * Holds one mapping of a portal user to a user on a named backend system. The constructor is
 * package-private and there are no setters, so only package code creates entries and their values
 * stay fixed.
 */
package com.torberel.portal.security.usermanagement;

/**
 * The Class UserMappingEntry.
 */
public class UserMappingEntry implements IUserMappingEntry {

	private String portalUser = null;
	private String systemName = null;
	private String mappedUser = null;

	UserMappingEntry(String portalUser, String systemName, String mappedUser) {
		this.portalUser = portalUser;
		this.systemName = systemName;
		this.mappedUser = mappedUser;
	}

	public String getPortalUser() {
		return portalUser;
	}
	
	public String getSystemName() {
		return systemName;
	}

	public String getMappedUser() {
		return mappedUser;
	}

}
