/*
 * Adapts the UME user-management factories to the portal's principal interface, so that portal
 * code can search for, look up, create and delete users, groups, user accounts and roles, and can
 * receive change notifications. One shared instance holds one factory of each kind, obtained from
 * UMFactory when the class loads. Searches hand their result to PrincipalEnumeration, which calls
 * back into getRoleFilterPrefix and getPrincipalById to filter each id and resolve it. Lookups
 * wrap the UME object in a PortalPrincipal, and UME failures are mostly rethrown as
 * PcdNamingException.
 */
package com.sap.tc.pcd.proxies.um;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IGroup;
import com.sap.security.api.IGroupFactory;
import com.sap.security.api.IGroupSearchFilter;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IRole;
import com.sap.security.api.IRoleFactory;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.ISearchResult;
import com.sap.security.api.IUser;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.IUserAccountFactory;
import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserFactory;
import com.sap.security.api.IUserMaint;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.NoSuchRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.UMRuntimeException;
import com.sap.security.api.srvUser.IServiceUserFactory;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.umwrapper.IPcdPrincipalListener;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Enumeration;

import javax.naming.NamingException;

public class PortalPrincipalFactory implements IPortalPrincipalFactory {
	
		/**
		 * Provider segment of role ids. getRoleFilterPrefix turns it into the prefix
		 * "ROLE.PCD_ROLE_PERSISTENCE." until setRoleProviderId replaces it.
		 */
		public final static String ROLE_PROVIDER_DEFAULT = "PCD_ROLE_PERSISTENCE" ;
		private String roleProviderId = ROLE_PROVIDER_DEFAULT ;

		/**
		 * Return modes for PrincipalEnumeration: the principals' names, their raw UME ids, or
		 * IPortalPrincipal objects.
		 */
		final static int MODE_NAMES = 0;
		final static int MODE_IDS = 1;
		final static int MODE_OBJECTS = 2;

	/**
	 * Attribute request passed to every id lookup in getPrincipalById; it names the uniquename
	 * attribute of the core user-management namespace.
	 */
	private static AttributeList ATTRIBUTE_LIST;

	static {
		ATTRIBUTE_LIST = new AttributeList();
		ATTRIBUTE_LIST.addAttribute("com.sap.security.core.usermanagement", "uniquename", 1);
	}

	/**
	 * These factories are fetched once, while the singleton below is built during class
	 * initialisation, so UMFactory must already be usable when this class is first loaded.
	 */
	private final  IUserFactory			userfactory	=   UMFactory.getUserFactory();
	private final  IServiceUserFactory	serviceUserfactory	= UMFactory.getServiceUserFactory();
	private final  IGroupFactory		groupfactory = UMFactory.getGroupFactory();
	private final  IPrincipalFactory	principalFactory = UMFactory.getPrincipalFactory();
	private final  IUserAccountFactory	useraccountfactory = UMFactory.getUserAccountFactory();
	private final  IRoleFactory			rolefactory = UMFactory.getRoleFactory();
	/**
	 * The PortalPrincipalListener last subscribed to UME. registerPortalPrincipalListener compares
	 * against it by identity so the same instance is not subscribed twice.
	 */
	private PortalPrincipalListener registeredForUmNotification = null;

	private static PortalPrincipalFactory instance = new PortalPrincipalFactory();

	/**
	 * Private so that getInstance is the only way in, and all callers share the same factories and
	 * role provider id.
	 */
	private PortalPrincipalFactory() {
	}

	public static PortalPrincipalFactory getInstance() {
		return instance;
	}
	
	/**
	 * A pattern of "*" contains the wildcard, so this lists every principal name of the type, with
	 * case-sensitive matching.
	 */
	public Enumeration getPrincipalNames(PortalPrincipalType type) throws NamingException {
		return getPrincipalNames(type, "*");
	}

	public Enumeration getPrincipalNames(PortalPrincipalType type, String likeName) throws NamingException {
		return getPrincipalNames(type, likeName, true);
	}
	public Enumeration getPrincipalNames(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException {
		return getPrincipalsInternal(type, MODE_NAMES, likeName, caseSensitive) ;
	}
	/**
	 * The three public listing methods differ only in the mode handed to getPrincipalsInternal,
	 * and that mode fixes what the returned enumeration yields.
	 */
	public Enumeration getPrincipals(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException {
		return getPrincipalsInternal(type, MODE_OBJECTS, likeName, caseSensitive) ;
	}

	public Enumeration getPrincipalIds(PortalPrincipalType type, String likeName, boolean caseSensitive) throws NamingException {
		return getPrincipalsInternal(type, MODE_IDS, likeName, caseSensitive) ;
	}

	/**
	 * List Principals according to type, likeName and case option
	 */
	private Enumeration getPrincipalsInternal(PortalPrincipalType type, int mode, String likeName,
			boolean caseSensitive) throws NamingException {

		// Any failure is rethrown as PcdNamingException carrying the cause's class and message,
		// including a null likeName (which fails at lastIndexOf) or a type outside the four
		// handled here.
		try{
			ISearchResult answer = null;
			// a pattern containing '*' switches to the wildcard search operator
			int operator = 0;
			// Example: "adm*" gives operator 1, while "admin" has no '*' and keeps 0.
			if ( likeName.lastIndexOf("*") >= 0  ) operator = 1;

			if (type.equals(PortalPrincipalType.USER)) {
				IUserSearchFilter filter = userfactory.getUserSearchFilter();
				filter.setUniqueName(likeName, operator, caseSensitive);
				answer = userfactory.searchUsers(filter);
			}	

			if (type.equals(PortalPrincipalType.GROUP)) {

				IGroupSearchFilter filter = groupfactory.getGroupSearchFilter();
				filter.setUniqueName(likeName, operator, caseSensitive);
				answer = groupfactory.searchGroups(filter);

			}

			if (type.equals(PortalPrincipalType.USERACCOUNT)) {

				// USERACCOUNT principals are searched by logon ID rather than by unique name.
				IUserAccountSearchFilter filter = useraccountfactory.getUserAccountSearchFilter();
				filter.setLogonUid(likeName, operator, caseSensitive);
				answer = useraccountfactory.search(filter);

			}

			if (type.equals(PortalPrincipalType.ROLE)) {

				IRoleSearchFilter filter = rolefactory.getRoleSearchFilter();
				filter.setUniqueName(likeName, operator, caseSensitive);
				answer = rolefactory.searchRoles(filter);

			}
			// answer stays null when type matched none of the four branches above.
			if (answer == null) {
				throw new NamingException("Nothing found");
			}
			// The enumeration resolves ids to names or objects one at a time as it is read, not
			// all at once here.
			return new PrincipalEnumeration(type, answer, mode, this);
		}
		catch(Exception e){
			throw new PcdNamingException("Nothing found: " +e.getClass() +e.getMessage(), e);
		}
	}

	/**
	 * Only the exact, case-sensitive string "Everyone" maps to a fixed group id; every other
	 * input, null included, gives null.
	 */
	public String getPredefinedPrincipalId(String principal) throws NamingException {

		if ("Everyone".equals(principal)){
			return "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE";
		}
		 return null;
	}



	public IPortalPrincipal getServiceUser(String userName) throws NamingException{
		try{
			IUser serviceUser = serviceUserfactory.getServiceUser(userName);
			return new PortalPrincipal(serviceUser, this);
		}
		catch(UMException ex){
			throw new PcdNamingException("Error getting service user: " +userName, ex);
		}

	}

	/**
	 * Creates the service user and then fetches it by name, so the returned principal wraps the
	 * stored object. A UMException from either call becomes a PcdNamingException naming the user.
	 */
	public IPortalPrincipal createServiceUser(String userName) throws NamingException{
		try{
			serviceUserfactory.createServiceUser(userName);
			IUser serviceUser = serviceUserfactory.getServiceUser(userName);

			return new PortalPrincipal(serviceUser, this);
		}
		catch(UMException ex){
			throw new PcdNamingException("Error creating service user: " +userName, ex);
		}
	}

	
	
	/**
	 * Users, groups and roles are reloaded by unique ID in mutable form, while user accounts are
	 * returned as looked up by logon ID. Every failure, including an unsupported type, is rethrown
	 * with the type and name.
	 */
	public IPortalPrincipal getPrincipal(PortalPrincipalType type, String principalName) throws NamingException{
		try{
			
			if (type.equals(PortalPrincipalType.USER)) {
				IUser actuser = userfactory.getUserByUniqueName(principalName);
				// When no user has this unique name, the value is retried as a logon ID.
				if ( actuser == null )
					actuser = userfactory.getUserByLogonID(principalName);			
				IUserMaint user = userfactory.getMutableUser(actuser.getUniqueID());
				return new PortalPrincipal(user, this);
			}	

		
			if (type.equals(PortalPrincipalType.GROUP)) {
				IGroup actgroup = groupfactory.getGroupByUniqueName(principalName);
				IGroup group = groupfactory.getMutableGroup(actgroup.getUniqueID());
				return new PortalPrincipal(group, this);
			}

			if (type.equals(PortalPrincipalType.USERACCOUNT)) {
				IUserAccount account = useraccountfactory.getUserAccountByLogonId(principalName);
				return new PortalPrincipal(account, this);
			}

			
			if (type.equals(PortalPrincipalType.ROLE)) {
			
				IRole actrole = null;
			
				// Example: with the default provider, the name "myRole" is first tried as the id
				// "ROLE.PCD_ROLE_PERSISTENCE.myRole".
				StringBuffer idbuf = new StringBuffer();
				idbuf.append(getRoleFilterPrefix());
				idbuf.append(principalName);
			
				try{
					actrole = rolefactory.getRole(idbuf.toString());
				}
				catch(NoSuchRoleException e1){
					actrole = null;
				}
				if ( actrole == null )
					actrole = rolefactory.getRoleByUniqueName(principalName);
				IRole role = rolefactory.getMutableRole(actrole.getUniqueID());
				return new PortalPrincipal(role, this);
			}
	 		throw new NamingException("Principal type not supported: " + type.toString());
		
		} catch (Exception e){
			throw new PcdNamingException("Error getting Principal of type: " + type.toString() + " Name: " + principalName, e);
		}
	}

	/**
	 * Shared with PrincipalEnumeration, which drops role ids that do not start with this prefix.
	 * It reads roleProviderId at call time.
	 */
	String getRoleFilterPrefix() {
		StringBuffer idbuf = new StringBuffer(100);
		idbuf.append("ROLE.");
		idbuf.append(roleProviderId);
		idbuf.append('.');

		return idbuf.toString();
	}

	
	/**
	 * Null yields an anonymous principal built with false, and a user whose unique ID is null or
	 * unreadable yields one built with true. Known UME types go through getPrincipalById with the
	 * object itself, so no second lookup happens; anything else raises a NamingException.
	 */
	public IPortalPrincipal getPrincipalByUmObject(Object umPrincipal) throws NamingException{
		if ( umPrincipal== null ) return new AnonymousPortalPrincipal(false);
		if (umPrincipal instanceof IUser) {
			IUser  user = (IUser) umPrincipal ;
			String uniqueID ;
			try{
				uniqueID = user.getUniqueID();
			}
			catch(UMRuntimeException ex){
				uniqueID = null;
			}
			if ( uniqueID == null )
				return 	new AnonymousPortalPrincipal(true);
			else
				return  getPrincipalById(uniqueID, user) ;
		}

		if (umPrincipal instanceof IGroup) {
			IGroup group = (IGroup) umPrincipal;
			return  getPrincipalById(group.getUniqueID(), group) ;
		}

		if (umPrincipal instanceof IUserAccount) {
			IUserAccount useraccount = (IUserAccount) umPrincipal;
			return getPrincipalById(useraccount.getUniqueID(), useraccount);
		}

		if (umPrincipal instanceof IRole) {
			IRole role = (IRole) umPrincipal;
			return getPrincipalById(role.getUniqueID(), role);
		}
		
		throw new NamingException("Couldn't get principal");
	}

	/**
	 * Roles cannot be created here. Each other new object is saved and then committed, and every
	 * failure, including the role refusal, is rethrown as PcdNamingException.
	 */
	public void createPrincipal(PortalPrincipalType type, String principalName) throws NamingException{
		try{
		
			if (type.equals(PortalPrincipalType.ROLE)){
				throw new NamingException("Role type not supported");
			}
			if (type.equals(PortalPrincipalType.USER)){
				IUserMaint newUser = userfactory.newUser(principalName);
				newUser.save();
				newUser.commit();
			}
			else if (type.equals(PortalPrincipalType.GROUP)){
				IGroup newGroup = groupfactory.newGroup(principalName);
				newGroup.save();
				newGroup.commit();
			}
			else if (type.equals(PortalPrincipalType.USERACCOUNT)){
				IUserAccount newAccount = useraccountfactory.newUserAccount(principalName);
				newAccount.save();
				newAccount.commit();
			}
			else throw new NamingException("Principal type not supported");
		} catch (Exception e){
			throw new PcdNamingException("Error during create:" + e.getMessage(), e);
		}
	}

	/**
	 * User accounts are found by logon ID and the other types by unique name; each is then deleted
	 * by its unique ID. All failures are rethrown as PcdNamingException.
	 */
	public void deletePrincipal(PortalPrincipalType type, String principalName) throws NamingException {
		try{
			if (type.equals(PortalPrincipalType.ROLE)){ 
				IRole delrole = rolefactory.getRoleByUniqueName(principalName);
				rolefactory.deleteRole(delrole.getUniqueID());
			}
			else if (type.equals(PortalPrincipalType.USER)){
				IUser deluser = userfactory.getUserByUniqueName(principalName);
				userfactory.deleteUser(deluser.getUniqueID());
			}
			else if (type.equals(PortalPrincipalType.GROUP)){
				IGroup delgroup = groupfactory.getGroupByUniqueName(principalName);
				groupfactory.deleteGroup(delgroup.getUniqueID());
			}
			else if (type.equals(PortalPrincipalType.USERACCOUNT)){
				IUserAccount delaccount = useraccountfactory.getUserAccountByLogonId(principalName);
				useraccountfactory.deleteUserAccount(delaccount.getUniqueID());
			}
			else throw new NamingException("Principal type not supported");

		} catch (Exception e){
			throw new PcdNamingException("Error during create:" + e.getMessage(), e);
		}

	}


	/**
	 * Passing null makes the private overload look the principal up by its id.
	 */
	public IPortalPrincipal getPrincipalById(String id) throws NamingException {
		return getPrincipalById(id, null) ;
	}



	private IPortalPrincipal getPrincipalById(String id, IPrincipal umObject) throws NamingException {
		// The reserved anonymous id is answered before any lookup or prefix parsing.
		if (id.equals("com.torberel.portal.pcd.anonymousprincipal"))
			return new AnonymousPortalPrincipal(false);
		try {
              IPrincipal umPrincipal = null ;
              if ( umObject == null ) {
					// the first four characters of a UME id name the principal type
					String type = id.substring(0,4);					
					// Example: "GRUP.SUPER_GROUPS_DATASOURCE.EVERYONE" starts with "GRUP" and is
					// loaded through the group factory.
					if (type.equals("USER")) {
						umPrincipal = userfactory.getUser(id,ATTRIBUTE_LIST);
					} else if (type.equals("ROLE")) {
						umPrincipal = rolefactory.getRole(id,ATTRIBUTE_LIST);
					} else if (type.equals("GRUP")) {
						umPrincipal = groupfactory.getGroup(id, ATTRIBUTE_LIST);
					} else if (type.equals("UACC")) {
						umPrincipal = useraccountfactory.getUserAccount(id, ATTRIBUTE_LIST);
					}
              }
			  else
				  umPrincipal = umObject ;
			
			return new PortalPrincipal(umPrincipal, this);
		}
		catch(UMException ue){
			// Only UMException is wrapped here; runtime exceptions reach the caller unchanged.
			throw new PcdNamingException( ue.getMessage(), ue);
		}
	}

	/**
	 * Modifier 1 subscribes userListener to added-principal events and modifier 2 to
	 * removed-principal events; other values are accepted but store nothing.
	 */
	public void registerPortalPrincipalListener(IPcdPrincipalListener userListener, int modifier) throws NamingException {
		PortalPrincipalListener listener = PortalPrincipalListener.getInstance();
		listener.registerListener(userListener, modifier);
		// The shared listener subscribes to UME once, for both modifiers 2 and 1; later calls only
		// add to its own listener maps. A new listener (after a shutdown) subscribes again.
		if (registeredForUmNotification != listener){
			principalFactory.registerListener(listener, 2, false);			
			principalFactory.registerListener(listener, 1, false);
			registeredForUmNotification = listener;
		}
	}

	/**
	 * Throws ClassCastException when umObject is not an IPrincipal.
	 */
	public String getPrincipalId(Object umObject) {
		return ((IPrincipal)umObject).getUniqueID();
	}
	

	/**
	 * Users answer with their unique name directly. Any other object, null included, goes through
	 * getPrincipalByUmObject, so null gives the anonymous principal's name and a non-principal
	 * object raises NamingException.
	 */
	public String getUserName(Object umObject) throws NamingException{
	
		if (umObject != null && umObject instanceof IUser) {	
			return ((IUser)umObject).getUniqueName();
		}
		else {
			IPortalPrincipal pPrincipal = getPrincipalByUmObject(umObject) ;
			return pPrincipal.getName();
		}

	}
	
	public synchronized String getRoleProviderId(){
		return this.roleProviderId;
	}
	
	/**
	 * A new id affects later role lookups and enumerations; an enumeration already built keeps the
	 * prefix it captured.
	 */
	public synchronized void setRoleProviderId(String rpid){
		this.roleProviderId = rpid ;	
	}
	
}
