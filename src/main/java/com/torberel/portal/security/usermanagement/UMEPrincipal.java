/*
 * Adapts a platform principal to the portal principal interface, keyed by its unique ID. Only
 * identity, display name, type and equality are served from the wrapped principal; every role,
 * group, attribute, mapping and refresh method throws UserManagementRuntimeException. Two
 * instances are equal when the other is an IUMEPrincipal whose UME id matches ignoring case.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;

import java.util.HashMap;

/**
 * The Class UMEPrincipal.
 */
public class UMEPrincipal implements IUMEPrincipal {

	private IPrincipal _princ = null;

	/** 
	 * The Constructor.
	 * 
	 * @param principal the principal
	 * @throws UserManagementException the user management exception
	 */
	public UMEPrincipal(IPrincipal principal) throws UserManagementException
	{
		// Stored as given; each accessor below dereferences it, so a null principal fails on first
		// use rather than here.
		_princ = principal;
	}

	public boolean isGroup() {
		return false;
	}

	public int getType() {
		// Fixed for every instance, whatever kind of principal is wrapped.
		return 3;
	}

	public String getId() {
		return _princ.getUniqueID();
	}

	public int hashCode() {
		return _princ.getUniqueID().hashCode();
	}

	public boolean equals(IUMPrincipal principal) {
		boolean rc = false;
		// A principal that is an IUMPrincipal but not an IUMEPrincipal yields null here and so
		// never compares equal, even with the same id.
		String pid = (principal instanceof IUMEPrincipal) ? ((IUMEPrincipal) principal).getUMEId() : null;
		if( pid != null && _princ.getUniqueID().equalsIgnoreCase(pid) ){
				rc = true;
		}
		return rc;

	}

	public String getDisplayName() {
		return _princ.getDisplayName();
	}

	public String getDisplayId()
	{
		// Returns the display name, not the unique ID, so getDisplayId and getDisplayName always
		// agree.
		return _princ.getDisplayName();
	}

	public boolean equals(Object obj) {
		boolean rc = false;
		// The cast makes Java pick the IUMPrincipal overload, so this does not call itself again;
		// other objects, including null, give false.
		if( obj instanceof IUMPrincipal )
			rc = equals((IUMPrincipal)obj);
		return rc;
	}

	public String getUMEId() {
		return _princ.getUniqueID();
	}

	public String getDefaultRole() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getRoles() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getDirectRoles() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getRoleAttributes(String designator) {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getValuesForRoleAttribute(String designator, String attributeName) {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getGroups() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getValuesForKey(String key) throws UserManagementException {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getKeys() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}
	
	public void refresh() throws UserManagementException
	{
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public boolean isInGroup(String uniqueName) {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getAllParentGroups() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String[] getDirectParentGroups() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public HashMap getRawUserMappingData(String systemName) {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

	public String getDescription() {
		throw new UserManagementRuntimeException("UMEPrincipal method not supported");
	}

}
