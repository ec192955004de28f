package com.sap.tc.pcd.proxies.um;

import com.sap.security.api.IGroup;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRole;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.UMException;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingException;

/**
 * Portal-internal representation of a UME API4 "IPrincipal"
 * 
 */
public class PortalPrincipal implements IPortalPrincipal {

	private String displayname = null;
	private PortalPrincipalType mytype = null;
	private String umId = null;
	/**
	 * Never null; the constructor rejects null, and equality and hashCode delegate to it.
	 */
	private final IPrincipal principal;
	private final PortalPrincipalFactory factory;
	
	/**
	 * Wraps the given UME principal
	 * 
	 * @param pprincipal
	 * @param pfactory
	 * @throws NamingException if the principal is null
	 */
	PortalPrincipal(IPrincipal pprincipal, PortalPrincipalFactory pfactory) throws NamingException {
		if(pprincipal == null) {
			throw new NamingException("Can not instantiate a principal with null object");
		}
		else {
			principal = pprincipal;
		}
		factory = pfactory;
	}

	/**
	 * Checks if the argument parameter is equal to this object
	 * @param otherPortalPrincipal
	 * @return
	 */
	public boolean equals(PortalPrincipal otherPortalPrincipal) {
		return this.principal.equals(otherPortalPrincipal.principal);
	}

	/**
	 * Checks if the argument parameter is equal to this object
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PortalPrincipal) {
			PortalPrincipal otherPortalPrincipal = (PortalPrincipal) obj;
			return this.principal.equals(otherPortalPrincipal.principal);
		}
		else {
			return super.equals(obj);
		}
	}

	public int hashCode() {
		return principal.hashCode();
	}

	/**
	 * Returns the type of the Principal
	 * @return
	 */
	public PortalPrincipalType getType() {
		// Computed once and cached. The checks are not exclusive: a later match overrides an
		// earlier one, so an object that is both user and account reports USERACCOUNT, and role
		// wins over all. An unmatched principal keeps null and is re-tested on each call.
		if (mytype == null) {
			if (principal instanceof IUser)
				mytype = PortalPrincipalType.USER;
			if (principal instanceof IGroup)
				mytype = PortalPrincipalType.GROUP;
			if (principal instanceof IUserAccount)
				mytype = PortalPrincipalType.USERACCOUNT;
			if (principal instanceof IRole)
				mytype = PortalPrincipalType.ROLE;
		}
		return mytype;
	}

	/**
	 * Compares the type of the Principal to the type identifier passed
	 * @param type
	 * @return
	 */
	public boolean hasType(PortalPrincipalType type) {
		// Answers false when the principal matches none of the four types, since getType then
		// returns null.
		PortalPrincipalType current = this.getType();
		return current != null && current.equals(type);
	}

	/**
	 * Returns a human-readable name of the Principal
	 * 
	 * Accounts: logon UID
	 * Users, roles and groups: unique name
	 * Otherwise: getDisplayName()
	 * 
	 * @return a human readable Principal display name
	 */
	public String getName() {
		if (displayname == null) {
			// Account is tested first because its logon UID is the name wanted for accounts.
			if (this.hasType(PortalPrincipalType.USERACCOUNT)) {
				IUserAccount account = (IUserAccount) principal;
				displayname = account.getLogonUid();
			}
			else {
				if (this.hasType(PortalPrincipalType.USER)) {
					IUser user = (IUser) principal;
					displayname = user.getUniqueName();
				}
				else
					if (this.hasType(PortalPrincipalType.ROLE)) {
						IRole role = (IRole) principal;
						displayname = role.getUniqueName();
					}
					else
						if (this.hasType(PortalPrincipalType.GROUP)) {
							IGroup group = (IGroup) principal;
							displayname = group.getUniqueName();
						}
						else {
							displayname = principal.getDisplayName();
						}
			}
		}
		return displayname;
	}

	/**
	 * Returns an ENUMERATION of the underlying UME-Id's of the targettypes
	 * 
	 * @param targettype
	 * @return
	 * @throws NamingException
	 */
	public Enumeration getMemberIds(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		// Mode 1 yields UME ids, 0 yields names and 2 yields wrapped principals; the values are
		// interpreted by PrincipalEnumeration.
		return getMembersInternal(targettype, recursive, 1);

	}

	/**
	 * Returns an ENUMERATION of the human readable names of the targettypes
	 * @param targettype
	 * @return
	 * @throws NamingException
	 */
	public Enumeration getMemberNames(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		return getMembersInternal(targettype, recursive, 0);
	}

	/**
	 * Returns an ENUMERATION of the PcdPrincipals of the underlying UME-Id's of the targettypes
	 * 
	 * @param targettype
	 * @param recursive
	 * @return
	 * @throws NamingException
	 */
	public Enumeration getMembers(PortalPrincipalType targettype, boolean recursive) throws NamingException {
		return getMembersInternal(targettype, recursive, 2);
	}

	/**
	 * Returns true if this Principal is member of the PARENT Principal
	 * @param parent
	 * @return
	 */
	public boolean isMemberOf(IPortalPrincipal parent, boolean recursive) {

		// Every failure, including an unsupported pair of types, answers false rather than
		// raising.
		try {

			if (this.hasType(PortalPrincipalType.USER)) {
				IUser user = (IUser) this.principal;
				if (parent.hasType(PortalPrincipalType.ROLE)) {
					return user.isMemberOfRole(parent.getUmId(), recursive);
				}
				else
					if (parent.hasType(PortalPrincipalType.GROUP)) {
						return user.isMemberOfGroup(parent.getUmId(), recursive);
					}
					else {
						return false;
					}
			}
			else
				if (this.hasType(PortalPrincipalType.GROUP)) {
					IGroup group = (IGroup) this.principal;
					if (parent.hasType(PortalPrincipalType.ROLE)) {
						return group.isMemberOfRole(parent.getUmId(), recursive);
					}
					else
						if (parent.hasType(PortalPrincipalType.GROUP)) {
							return group.isMemberOfGroup(parent.getUmId(), recursive);
						}
						else {
							return false;
						}
				}
				else
					if (this.hasType(PortalPrincipalType.USERACCOUNT)) {
						IUserAccount account = (IUserAccount) this.principal;
						if (parent.hasType(PortalPrincipalType.ROLE)) {
							return account.isMemberOfRole(parent.getUmId(), recursive);
						}
						else
							if (parent.hasType(PortalPrincipalType.GROUP)) {
								return account.isMemberOfGroup(parent.getUmId(), recursive);
							}
							else {
								return false;
							}
					}
					else {
						return false;
					}
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Adds a new member to this Principal
	 * Only Group and Role can have members
	 * @param member
	 * @throws NamingException
	 */
	public void addMember(IPortalPrincipal member) throws NamingException {

		try {
			if (this.hasType(PortalPrincipalType.ROLE)) {
				IRole role = (IRole) this.principal;
				if (member.hasType(PortalPrincipalType.USER)) {
					role.addUserMember(member.getUmId());
					// Changes persist only after save and then commit; skipping either leaves the
					// membership unchanged in the store.
					role.save();
					role.commit();
					return;
				}
				else
					if (member.hasType(PortalPrincipalType.GROUP)) {
						role.addGroupMember(member.getUmId());
						role.save();
						role.commit();
						return;
					}
			}

			if (this.hasType(PortalPrincipalType.GROUP)) {
				IGroup group = (IGroup) this.principal;
				if (member.hasType(PortalPrincipalType.USER)) {
					group.addUserMember(member.getUmId());
					group.save();
					group.commit();
					return;
				}
				else
					if (member.hasType(PortalPrincipalType.GROUP)) {
						group.addGroupMember(member.getUmId());
						group.save();
						group.commit();
						return;
					}
			}
		}
		catch (UMException ue) {
			// Only the UM message is kept; the original exception is not chained as cause.
			throw new NamingException("UM Exception: " + ue.getMessage());
		}

		// Reached when this principal is neither role nor group, or the member is neither user nor
		// group.
		throw new NamingException("Not supported");
	}

	/**
	 * Removes a member from this Principal
	 * Only Group and Role can have members
	 * @param member
	 * @throws NamingException
	 */
	public void removeMember(IPortalPrincipal member) throws NamingException {
		try {
			if (this.hasType(PortalPrincipalType.ROLE)) {
				IRole role = (IRole) this.principal;
				if (member.hasType(PortalPrincipalType.USER)) {
					role.removeUserMember(member.getUmId());
					role.save();
					role.commit();
					return;
				}
				else
					if (member.hasType(PortalPrincipalType.GROUP)) {
						role.removeGroupMember(member.getUmId());
						role.save();
						role.commit();
						return;
					}
			}

			if (this.hasType(PortalPrincipalType.GROUP)) {
				IGroup group = (IGroup) this.principal;
				if (member.hasType(PortalPrincipalType.USER)) {
					group.removeUserMember(member.getUmId());
					group.save();
					group.commit();
					return;
				}
				else
					if (member.hasType(PortalPrincipalType.GROUP)) {
						group.removeGroupMember(member.getUmId());
						group.save();
						group.commit();
						return;
					}
			}
		}
		catch (UMException ue) {
			throw new NamingException("UM Exception: " + ue.getMessage());
		}
		throw new NamingException("Not supported");
	}

	/**
	 * Returns the UME-ID as String
	 * @return
	 */
	public String getUmId() {
		// The id is read once and cached for the life of this object.
		if(umId == null){
			umId = this.principal.getUniqueID();
		}
		return umId;
	}

	/**
	 * Returns the Object (IUser,IGroup..) belonging to this Principal
	 * @return
	 */
	public Object getUmObject() {
		return principal;
	}

	private Enumeration getMembersInternal(PortalPrincipalType targettype, boolean recursive, int mode) throws NamingException {
		Iterator it = null;

		if (this.hasType(PortalPrincipalType.USER)) {
			IUser user = (IUser) this.principal;
			if (targettype.equals(PortalPrincipalType.ROLE)) {
				it = user.getRoles(recursive);
			}
			else
				if (targettype.equals(PortalPrincipalType.GROUP)) {
					it = user.getParentGroups(recursive);
				}
				else
					if (targettype.equals(PortalPrincipalType.USERACCOUNT)) {
						throw new UnsupportedOperationException("User to useraccount not implemented");
					}
		}
		else if (this.hasType(PortalPrincipalType.GROUP)) {
			IGroup group = (IGroup) this.principal;
			if (targettype.equals(PortalPrincipalType.USER)) {
				it = group.getUserMembers(recursive);
			}
			else
				if (targettype.equals(PortalPrincipalType.ROLE)) {
					it = group.getRoles(recursive);
				}
				else
					if (targettype.equals(PortalPrincipalType.GROUP)) {
						it = group.getGroupMembers(recursive);
					}
		}
		else if (this.hasType(PortalPrincipalType.ROLE)) {
			IRole role = (IRole) this.principal;
			if (targettype.equals(PortalPrincipalType.USER)) {
				it = role.getUserMembers(recursive);
			}
			else
				if (targettype.equals(PortalPrincipalType.GROUP)) {
					it = role.getGroupMembers(recursive);
				}
		}
		else if (this.hasType(PortalPrincipalType.USERACCOUNT)) {
			throw new UnsupportedOperationException("Useraccount getMember() implemented");
		}
		else {
			throw new UnsupportedOperationException("Not implemented");
		}

		// A supported principal type with an unsupported target type leaves the iterator null and
		// ends here, as does a null iterator returned from UME.
		if (it != null) {
			return new PrincipalEnumeration(targettype, it, mode, factory);
		}
		else {
			throw new NamingException("Nothing found");
		}
	}

	/**
	 * 
	 * @return true if the Principal has members, otherwise false
	 */
	public boolean hasMembers(){
		
		try{
			if(this.getType().equals(PortalPrincipalType.ROLE)){
				IRole role = (IRole) this.principal;
				// Checks direct members only; for a user, any parent group or role counts as
				// having members.
				return role.getMembers(false).hasNext();
			}
			else if(this.getType().equals(PortalPrincipalType.GROUP)){
				IGroup group = (IGroup) this.principal;
				return group.getMembers(false).hasNext();
			}
			else if(this.getType().equals(PortalPrincipalType.USER)){
				IUser user = (IUser) this.principal;
				return user.getParentGroups(false).hasNext() || user.getRoles(false).hasNext();		
			}
			else{
				return false;
			}
		}
		catch(Exception e){
			return false;
		}
	}
}
