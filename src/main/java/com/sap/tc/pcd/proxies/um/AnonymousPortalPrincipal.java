/*
 * Represents an anonymous portal principal that has no UM object behind it. The constructor picks
 * either the ANONYMOUS type or the ANONYMOUS_REQUEST type and a fixed id to match. Adding,
 * removing or listing members always throws NamingException, while membership queries return
 * false. Equality compares the type first and then the UM id.
 */
package com.sap.tc.pcd.proxies.um;

import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Enumeration;

import javax.naming.NamingException;

public class AnonymousPortalPrincipal implements IPortalPrincipal {

	private PortalPrincipalType principalType;
	private String principalID;
	
	public AnonymousPortalPrincipal(boolean requestUser) {
		
		// Starts as the plain anonymous principal; when requestUser is true, both the type and the
		// id are replaced.
		principalType = PortalPrincipalType.ANONYMOUS;
		principalID = "com.torberel.portal.pcd.anonymousprincipal";
		
		if(requestUser) {
			principalType = PortalPrincipalType.ANONYMOUS_REQUEST;
			principalID = "com.torberel.portal.pcd.ANONYMOUSREQUESTPRINCIPAL";
		}
		
	}
	
	/**
	 * Member listings are refused rather than returned empty.
	 */
	public Enumeration getMemberIds(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		throw new NamingException("This is not allowed on an anonymous principal");
	}

	public Enumeration getMemberNames(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		throw new NamingException("This is not allowed on an anonymous principal");
	}

	public Enumeration getMembers(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		throw new NamingException("This is not allowed on an anonymous principal");
	}

	public boolean isMemberOf(IPortalPrincipal parent, boolean recursive) {
		return false;
	}

	public void addMember(IPortalPrincipal member) throws NamingException {
		throw new NamingException("This is not allowed on an anonymous principal");
	}

	public String getName() {
		return "";
	}

	public void removeMember(IPortalPrincipal member) throws NamingException {
		throw new NamingException("This is not allowed on an anonymous principal");
	}

	public PortalPrincipalType getType() {
		return principalType;
	}

	public String getUmId() {
		return principalID;
	}

	public Object getUmObject() {
		return null;
	}

	public boolean hasType(PortalPrincipalType acttype) {
		
		// Only ANONYMOUS answers true, so an ANONYMOUS_REQUEST instance returns false when asked
		// for its own type.
		if(acttype.equals(PortalPrincipalType.ANONYMOUS)) {
			return true;
		}
		return false;
	}

	/**
	 * This overload takes an IPortalPrincipal and therefore does not override
	 * Object.equals(Object); ids are compared only once the types match.
	 */
	public boolean equals(IPortalPrincipal other) {
		if(this.getType().equals(other.getType())) {
			return this.getUmId().equals(other.getUmId());
		}
		else {
			return false;
		}
	}

	public boolean hasMembers() {
		return false;
	}

}
