/*
 * Wraps a user-management-engine user, and where one exists its user account, as a portal user
 * principal. Each of the three constructors resolves the underlying user in its own way (from a
 * logon id, from an already loaded user object, or as a named service user), caches the unique ids
 * and notes whether the user carries the service-user marker. Most getters then re-fetch the user
 * from the user factory by the cached unique id on every call, so they see current store data, and
 * turn any UMException into an unchecked UserManagementRuntimeException. isAdmin caches its
 * computed result and isAuthenticated caches only a positive one in instance fields. The enrich
 * methods pass a single sign-on cookie or mapped logon data on to outgoing backend connections.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUserAccount;
import com.sap.security.api.NoSuchPCDRoleException;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ExceptionInImplementationException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import com.sap.security.api.umap.system.ISystemLandscapeWrapper;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.imp.AbstractWrapper;
import com.sap.security.core.logon.imp.AnonymousUser;
import com.sap.security.core.util.IUMTrace;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.LogController;
import com.sap.tc.logging.Severity;

import java.net.HttpURLConnection;
import java.security.Principal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

/**
 * Serves both as the portal user and as its own ILogonDataBroker: getMappingInfo hands out this
 * same instance once the user is authenticated, and the enrich overloads below do the broker work.
 */
public class User50_Impl implements IUMPrincipal, com.torberel.portal.security.usermanagement.IUser, ILogonDataBroker, IUMEPrincipal {

   public static final String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/User50_Impl.java#2 $ from $DateTime: 2011/05/17 13:34:10 $ ($Change: 25983 $)";
   /**
    * Wrapped user object; each constructor either sets it to a non-null value or throws, so it is
    * non-null on any instance that was built successfully.
    */
   protected com.sap.security.api.IUser user = null;
   /**
    * User account bound to the user; null for wrappers built by the service-user constructor and
    * for users without accounts. When present, it switches getId and getDisplayId to account-based
    * values.
    */
   protected IUserAccount uacc = null;

   /**
    * Shared helper for id conversion and binary encoding; each constructor recreates it if the
    * static field has been set to null.
    */
   protected static Utils utils = new Utils();
   /**
    * Read only by toString, which prints it when non-null; nothing in this class assigns it.
    */
   protected BitSet AuthorizationFlags;
   // Unique IDs of the user and of its user account, cached on instantiation.
   // uaccID is only set if a user account is bound to the user.
   protected String userID = null;
   protected String uaccID = null;
   public static int AUTHENTICATED = 0;
   /**
    * Tri-state values for the isAdmin cache field: -1 means not yet computed, after which the
    * field holds 1 or 0 for the rest of the object's life.
    */
   public static final int ADMIN_NOT_INITIALIZED = -1;
   public static final int IS_ADMIN = 1;
   public static final int IS_NOT_ADMIN = 0;
   protected static final int MAX_BITS = 32;
   /**
    * True when the user's service-user attribute contains IS_SERVICEUSER, or always when the
    * service-user constructor built the object; the logon-id constructor's not-found check
    * consults it.
    */
   private boolean isServiceUser = false;
   /**
    * Holds only a positive outcome; once true, isAuthenticated returns true without asking the
    * logon authenticator again.
    */
   private boolean isAuthenticated = false;
   /**
    * Starts as ADMIN_NOT_INITIALIZED and is filled in by the first isAdmin call.
    */
   private int isAdmin = ADMIN_NOT_INITIALIZED;

   private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
   private static final Location location = Location.getLocation(User50_Impl.class);

   /**
    * Looks up the user account by logon id and takes the user assigned to it, then scans that
    * user's service-user attribute. Lookup failures are traced and rethrown as
    * UserManagementException carrying the UMException message.
    */
   public User50_Impl(String uniqueId) throws UserManagementException {
      if (utils == null) {
         utils = new Utils();
      }
      try {
         uacc = UMFactory.getUserAccountFactory().getUserAccountByLogonId(uniqueId);
         if (uacc != null) {
            user = uacc.getAssignedUser();
         }
         if (user != null) {
            // The attribute may hold several values; any one equal to IS_SERVICEUSER
            // (case-sensitive) marks the user, and the loop stops at the first match. A null array
            // leaves the flag false.
            String[] vals = ((IPrincipal)user).getAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE");
            if (vals != null) {
               for (int i = 0; i < vals.length; i++) {
                  if (vals[i].equals("IS_SERVICEUSER")) {
                     isServiceUser = true;
                     break;
                  }
               }
            }
         }
      }
      catch (UMException sapumex) {
         mTrace.infoT("User50_Impl", uniqueId, sapumex);
         throw new UserManagementException(sapumex.getMessage());
      }
      // A null user always fails; a missing account fails only for users that are not marked as
      // service users. The message quotes the requested id, for example User with Id: "x" not
      // found!
      if (user == null || (!isServiceUser && uacc == null)) {
         StringBuffer buf = new StringBuffer();
         buf.append("User with Id: \"").append(uniqueId).append("\" not found!");
         String msgError = buf.toString();
         mTrace.infoT("User50_Impl", msgError);
         throw new UserManagementException(msgError);
      }
      // These cached ids drive every later factory lookup as well as equals and hashCode, so they
      // must be set before the constructor returns.
      this.userID = ((IPrincipal)user).getUniqueID();
      if (uacc != null) {
         this.uaccID = ((IPrincipal)uacc).getUniqueID();
      }
   }

   /**
    * Wraps an already loaded user object. Unlike the logon-id constructor, it does not require an
    * account; a null argument is rejected before anything else is touched.
    */
   public User50_Impl(com.sap.security.api.IUser umeUser)
         throws UserManagementException {
      if (umeUser == null) {
         throw new UserManagementException("User50_Impl umeUser is null");
      }
      if (utils == null) {
         utils = new Utils();
      }
      try {
         user = umeUser;
         userID = ((IPrincipal)user).getUniqueID();
         String[] vals = ((IPrincipal)user).getAttribute("$serviceUser$", "SERVICEUSER_ATTRIBUTE");
         if (vals != null) {
            for (int i = 0; i < vals.length; i++) {
               if (vals[i].equals("IS_SERVICEUSER")) {
                  isServiceUser = true;
                  break;
               }
            }
         }
         // Only element 0 is used, so when the user has several accounts, getId and getDisplayId
         // work from the first one returned and ignore the rest.
         IUserAccount[] uaccAr = ((com.sap.security.api.IUser)umeUser).getUserAccounts();
         if (uaccAr.length > 0) {
            uacc = uaccAr[0];
         }
         if (uacc != null) {
            this.uaccID = ((IPrincipal)uacc).getUniqueID();
         }
      }
      catch (UMException sapumex) {
         mTrace.infoT("User50_Impl", ((Principal)umeUser).toString(), sapumex);
         throw new UserManagementException(sapumex.getMessage());
      }

   }

   /**
    * Resolves a service user by name; the type argument is not read. The result has no user
    * account, so uaccID stays null and getId returns the user's unique name.
    */
   public User50_Impl(String serviceUserName, int type) throws UserManagementException {
      if (utils == null) {
         utils = new Utils();
      }
      try {
         user = UMFactory.getServiceUserFactory().getServiceUser(serviceUserName);
      }
      catch (UMException sapumex) {
         mTrace.infoT("User50_Impl", serviceUserName, sapumex);
         throw new UserManagementException(sapumex.getMessage());
      }
      if (user == null) {
         StringBuffer buf = new StringBuffer();
         buf.append("Service user with Id: \"").append(serviceUserName).append("\" not found!");
         String msgError = buf.toString();
         mTrace.infoT("User50_Impl", msgError);
         throw new UserManagementException(msgError);
      }
      this.userID = ((IPrincipal)user).getUniqueID();
      // Set unconditionally here, without reading the service-user attribute the other
      // constructors check.
      this.isServiceUser = true;
   }

   /////////////////////////////////////////////////////////////////////////////
   // GENERIC INFORMATION
   /////////////////////////////////////////////////////////////////////////////

   public String getDefaultRole() {
      // Returns the first value of the portal_user attribute in the default namespace, or the
      // literal portal_user when that attribute is absent or has no values.
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         String[] attributes = umeUser.getAttribute("com.sap.security.core.usermanagement", "portal_user");
         if (attributes != null && attributes.length > 0) {
            return attributes[0];
         }
         else {
            return "portal_user";
         }
      }
      catch (UMException umex) {
         mTrace.infoT("getDefaultRole", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Prefers the account's logon id; without an account, as for service users, it falls back to
    * the user's unique name. Works from the held objects rather than a fresh factory lookup.
    */
   public String getId() {
      if (uacc != null) {
         return uacc.getLogonUid();
      }
      else {
         return user.getUniqueName();
      }
   }

   /**
    * Re-reads the account or the user from its factory by cached unique id, so the name reflects
    * current store data; when an account exists, its display name takes precedence over the
    * user's.
    */
   public String getDisplayId() {
      try {
         if (uacc != null) {
            IUserAccount umeUserAccount = UMFactory.getUserAccountFactory().getUserAccount(this.uaccID);
            return ((IPrincipal)umeUserAccount).getDisplayName();
         }
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return ((IPrincipal)umeUser).getDisplayName();

      }
      catch (UMException umex) {
         mTrace.infoT("getDisplayId", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * When the store has no display name, builds "last, first" from two further lookups; for
    * example first name A and last name B gives "B, A", and a missing part appears as the text
    * null.
    */
   public String getDisplayName() {
      try {
         com.sap.security.api.IUser umeUser = (com.sap.security.api.IUser)UMFactory.getUserFactory().getUser(this.userID);
         String displayName = ((IPrincipal)umeUser).getDisplayName();
         if (displayName == null) {
            StringBuffer sb = new StringBuffer();
            sb.append(this.getLastName()).append(", ").append(this.getFirstName());
            displayName = sb.toString();
         }
         return displayName;
      }
      catch (UMException umex) {
         mTrace.infoT("getDisplayName", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Passes true so roles reached indirectly are included, then converts the returned unique ids
    * into names through Utils with type argument 2, the same one getDirectRoles passes.
    */
   public String[] getRoles() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         Iterator roleUniqueIDs = umeUser.getRoles(true);
         return utils.convertUniqueIDsToUniqueNames(roleUniqueIDs, 2);
      }
      catch (UMException umex) {
         mTrace.infoT("getRoles", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   // Get the roles directly assigned to this user
   public String[] getDirectRoles() {
      // Differs from getRoles only in the false flag passed to the role lookup, so the result is
      // usually a subset of getRoles.
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         Iterator roleUniqueIDs = umeUser.getRoles(false);
         return utils.convertUniqueIDsToUniqueNames(roleUniqueIDs, 2);
      }
      catch (UMException umex) {
         mTrace.infoT("getDirectRoles", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   //The additional roleattributes are currently not supported
   public String[] getRoleAttributes(String userRoleName) {
      // Always null whatever role name is given, so callers must handle a null array.
      return null;
   }

   //The additional roleattributes are currently not supported
   public String[] getValuesForRoleAttribute(String userRoleName, String attributeName) {
      // Always null, like getRoleAttributes.
      return null;
   }

   public String[] getGroups() {
      // Delegates to getAllParentGroups, so groups reached through nested membership are included.
      return getAllParentGroups();
   }

   /**
    * Checked counterpart of the two-argument getValuesForKey in the default namespace: it always
    * reads string values with no binary handling, and reports failures as UserManagementException
    * instead of the runtime exception.
    */
   public String[] getValuesForKey(String datakey) throws UserManagementException {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return  umeUser.getAttribute("com.sap.security.core.usermanagement", datakey);
      }
      catch (UMException umex) {
         mTrace.infoT("getValuesForKey", this.userID, umex);
         throw new UserManagementException(umex.getMessage());
      }

   }

   /**
    * Lists attribute names in the default namespace only; getKeys(String) covers any other
    * namespace.
    */
   public String[] getKeys() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return  umeUser.getAttributeNames("com.sap.security.core.usermanagement");
      }
      catch (UMException umex) {
         mTrace.infoT("getKeys", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Refreshes the held user first and then the account. Methods that read these fields directly,
    * such as getId and getPosition, see the refreshed data afterwards.
    */
   public void refresh() throws UserManagementException {
      try {
         if (user != null) {
            ((IPrincipal)user).refresh();
         }
         if (uacc != null) {
            ((IPrincipal)uacc).refresh();
         }
      }
      catch (UMException sapumex) {
         mTrace.infoT("refresh", this.userID, sapumex);
         throw new UserManagementException(sapumex.getMessage());
      }
   }

   public boolean isInGroup(String id) {
      boolean rc = false;
      try {
         // A group id is passed to this method. The group ID needs to be valid for the user management engine, and
         // not necessarily for all portal components.
         String umeGroupId = utils.convertPortalIDintoUMEID(id, 1);
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(userID);
         // Passing true makes membership through nested groups count.
         rc = umeUser.isMemberOfGroup(umeGroupId, true);
      }
      catch (UMException umex) {
         mTrace.infoT("isInGroup", id, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
      // Guarded so the trace message string is only built when info tracing is enabled; the same
      // pattern recurs in the other checks below.
      if (mTrace.beInfo()) {
         mTrace.infoT("isInGroup", "user: " + userID + " group: " + id + " " + rc);
      }
      return rc;
   }

   public boolean isGroup() {
      return false;
   }

   /**
    * Constant type code 0 for every instance, matching isGroup returning false.
    */
   public int getType() {
      return 0;
   }

   /**
    * Returns the hash code of the user's unique ID, which is the same for all
    * instances that refer to the same user.
    *
    * @return userHash
    */
   public int hashCode() {
      return userID.hashCode();
   }

   /**
    * Compares the equality of this user with another given IUMPrincipal.
    * Users are considered to be equal if they have the same UME Id or, if that is
    * not available, the same Id (case-insensitive).
    * @param principal IUMPrincipal
    * @return boolean
    */

   public boolean equals(IUMPrincipal principal) {

      boolean rc = false;
      if (principal == null) {
         rc = false;
      }
      else {
         // Precondition: the argument must also implement IUMEPrincipal because of this cast. The
         // unique ids are compared ignoring case.
         if (((IUMEPrincipal) principal).getUMEId() != null && this.userID != null) {
            if (((IUMEPrincipal) principal).getUMEId().equalsIgnoreCase(this.userID)) {
               rc = true;
            }
         }
         else {
            // One of the principals has no UME Id, so compare the Id attributes instead.
            String id = principal.getId();
            // Both ids must be non-null for a match; a principal whose getId returns null is never
            // equal to this user.
            if (id != null && getId() != null) {
               rc = id.equalsIgnoreCase(getId());
            }
            else {
               rc = false;
            }
         }
      }
      return rc;
   }

   /**
    * Passing true includes groups reached indirectly; the unique ids are turned into group names
    * by Utils.
    */
   public String[] getAllParentGroups() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         Iterator umeUniqueIDs = umeUser.getParentGroups(true);
         return (utils.convertUniqueIDsToGroupNames(umeUniqueIDs));
      }
      catch (UMException umex) {
         mTrace.infoT("getAllParentGroups", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getDirectParentGroups() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         Iterator umeUniqueIDs = umeUser.getParentGroups(false);
         // Direct memberships only (false), with the same name conversion as getAllParentGroups.
         return (utils.convertUniqueIDsToGroupNames(umeUniqueIDs));
      }
      catch (UMException umex) {
         mTrace.infoT("getDirectParentGroups", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Loads the mapping data for the named application and the held user, with null as the third
    * argument, and copies it into a fresh map through enrich. Missing logon data is traced and
    * rethrown as UserManagementRuntimeException.
    */
   public HashMap getRawUserMappingData(String application) {
      try {
         IUserMapping umapFactory = UMFactory.getUserMapping();
         IUserMappingData umapData = umapFactory.getUserMappingData(application, user, null);
         HashMap hMap = new HashMap();
         umapData.enrich(hMap);
         return hMap;
      }
      catch (NoLogonDataAvailableException ex) {
         StringBuffer buf = new StringBuffer();
         buf.append("userId: ").append(this.userID).append(" application").append(application);
         mTrace.infoT("getRawUserMappingData", buf.toString(), ex);
         throw new UserManagementRuntimeException(ex.getMessage());
      }
   }

   public String getDescription() {
      // Goes through the two-argument lookup, so a binary description would come back encoded.
      // Returns the first value, or null when the attribute is absent or empty.
      String[] description = getValuesForKey("com.sap.security.core.usermanagement", "description");
      if (description != null && description.length > 0) {
         return description[0];
      }
      else {
         return null;
      }
   }

   public String getFirstName() {
      try {
         // Like the other single-field getters that follow, re-fetches the user by cached unique
         // id on each call, so every call costs one factory lookup and a failure becomes
         // UserManagementRuntimeException.
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getFirstName();
      }
      catch (UMException umex) {
         mTrace.infoT("getFirstName", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getLastName() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getLastName();
      }
      catch (UMException umex) {
         mTrace.infoT("getLastName", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getSalutation() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getSalutation();
      }
      catch (UMException umex) {
         mTrace.infoT("getSalutation", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getTitle() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getTitle();
      }
      catch (UMException umex) {
         mTrace.infoT("getTitle", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getPreferredLanguage() {
      // Returns the raw first value of the preferredlanguage attribute as a string, not a Locale;
      // getLocale reads the user's locale field instead.
      String[] preferredLanguage = getValuesForKey("com.sap.security.core.usermanagement", "preferredlanguage");
      if (preferredLanguage != null && preferredLanguage.length > 0) {
         return preferredLanguage[0];
      }
      else {
         return null;
      }
   }


   public String getCurrency() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getCurrency();
      }
      catch (UMException umex) {
         mTrace.infoT("getCurrency", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getEmail() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         // Wraps the single stored address in a one-element array; when the user has no email, the
         // array holds one null element instead of being empty.
         return new String[] {umeUser.getEmail()};
      }
      catch (UMException umex) {
         mTrace.infoT("getEmail", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getTelephone() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         // Same one-element array convention as getEmail, including a null element when no number
         // is stored.
         return new String[] {umeUser.getTelephone()};
      }
      catch (UMException umex) {
         mTrace.infoT("getTelephone", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getMobile() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         // Reads the user's cell phone field, with the same one-element array convention.
         return new String[] {umeUser.getCellPhone()};
      }
      catch (UMException umex) {
         mTrace.infoT("getMobile", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getFax() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         // Same one-element array convention as getEmail.
         return new String[] {umeUser.getFax()};
      }
      catch (UMException umex) {
         mTrace.infoT("getFax", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getPosition() {
      // Unlike its neighbours, reads from the held user object without a factory lookup, so it
      // reflects that object's state as of construction or the last refresh.
      String[] position = ((IPrincipal)user).getAttribute("com.sap.security.core.usermanagement", "position");
      if (position != null && position.length > 0) {
         return position[0];
      }
      else {
         return null;
      }
   }

   public String getDepartment() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getDepartment();
      }
      catch (UMException umex) {
         mTrace.infoT("getDepartment", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getStreetAddress() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getStreet();
      }
      catch (UMException umex) {
         mTrace.infoT("getStreetAddress", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getCity() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getCity();
      }
      catch (UMException umex) {
         mTrace.infoT("getCity", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getZip() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getZip();
      }
      catch (UMException umex) {
         mTrace.infoT("getZip", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getCountry() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getCountry();
      }
      catch (UMException umex) {
         mTrace.infoT("getCountry", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getState() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getState();
      }
      catch (UMException umex) {
         mTrace.infoT("getState", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String[] getNamespaces() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         // Returns every attribute namespace the re-fetched user has, not only the default one.
         return  ((IPrincipal)umeUser).getAttributeNamespaces();
      }
      catch (UMException umex) {
         mTrace.infoT("getNamespaces", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public String getDefaultNamespace() {
      // The namespace used by the namespace-less lookups such as getKeys() and
      // getValuesForKey(String), and by the attribute getters in this class.
      return "com.sap.security.core.usermanagement";
   }

   public String[] getKeys(String namespace) {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return  ((IPrincipal)umeUser).getAttributeNames(namespace);
      }
      catch (UMException umex) {
         mTrace.infoT("getKeys", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Chooses the read path from the attribute's declared type: a type equal to Byte, ignoring
    * case, is read as binary and returned as one encoded string; any other type, or no type at
    * all, is read as a string attribute.
    */
   public String[] getValuesForKey(String namespace, String datakey) {
      String[] result = null;
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         String attributeType = ((IPrincipal)umeUser).getAttributeType(namespace, datakey);
         if (attributeType != null) {

            if (attributeType.equalsIgnoreCase("Byte")) {
               byte[] blob = ((IPrincipal)umeUser).getBinaryAttribute(namespace, datakey);
               // A null blob, or an encoding that yields null, leaves the result null rather than
               // an empty array.
               if (blob != null) {
                  String encStr = utils.encode(blob);
                  if (encStr != null) {
                     result = new String[] {encStr};
                  }
               }
            }
            else { // string attribute
               result = ((IPrincipal)umeUser).getAttribute(namespace, datakey);
            }
         }
         else { // no attribute type: read as string attribute
            result = ((IPrincipal)umeUser).getAttribute(namespace, datakey);
         }
         return result;
      }
      catch (UMException umex) {
         StringBuffer buf = new StringBuffer();
         buf.append("userId: ").append(this.userID).append(" namespace: ").append(namespace).append(" datakey: ").append(datakey);
         mTrace.infoT("getValuesForKey", buf.toString(), umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   // ILogonDataBroker method implementation
   public ILogonDataBroker getMappingInfo() {
      // Hands out this object as its own broker only to authenticated users; otherwise returns
      // null, so callers must check before enriching.
      if (isAuthenticated() == true) {
         return this;
      }
      else {
         return null;
      }
   }

   public java.util.Locale getLocale() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getLocale();
      }
      catch (UMException umex) {
         mTrace.infoT("getLocale", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   public java.text.DateFormat getDateFormat() {
      String pattern = null;
      // Builds a SimpleDateFormat from the first dateformat value. A missing or empty attribute
      // gives null, and a malformed pattern makes the SimpleDateFormat constructor throw
      // IllegalArgumentException.
      String[] str = getValuesForKey("com.sap.security.core.usermanagement", "dateformat");
      if (str != null && (str.length != 0)) {
         pattern = str[0];
         return new java.text.SimpleDateFormat(pattern);
      }
      else {
         return null;
      }
   }

   public java.util.TimeZone getTimeZoneObject() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getTimeZone();
      }
      catch (UMException umex) {
         mTrace.infoT("getTimeZoneObject", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   /**
    * Computes admin status on the first call and caches it in the tri-state field; later calls
    * take the IS_ADMIN or IS_NOT_ADMIN branch without any lookups.
    */
   public boolean isAdmin() {
      boolean rc = false;
      switch (this.isAdmin) {
         case IS_NOT_ADMIN:
            rc = false;
            break;
         case IS_ADMIN:
            rc = true;
            break;
         // Reached only while the field still holds ADMIN_NOT_INITIALIZED.
         default:

            // isAdmin has not yet been initialized. Do this now!
            try {
               // Get a list of all roles that are considered admin roles in the user
               // management engine
               UserFactory userFac = (UserFactory)UMFactory.getUserFactory();
               // Relies on the configured user factory being this package's UserFactory; a failed
               // cast falls into the generic catch below and leaves rc false.
               ArrayList adminRoles = userFac.getAdminList();
               if (adminRoles != null && !adminRoles.isEmpty()) {
                  for (int i = 0;i < adminRoles.size();i++) {
                     String name = (String)adminRoles.get(i);
                     if (name != null) {
                        // check if user has one of the admin roles
                        try {
                           // A role check that throws is traced and the loop moves on to the next
                           // role, so one unresolvable role name does not stop the scan; the first
                           // matching role ends it.
                           if (isInRole(name)) {
                              rc = true;
                              break;
                           }
                        }
                        catch (RuntimeException e) {
                           mTrace.infoT("isAdmin", ((Principal)user).toString(), e);
                        }
                     }
                  }
               }
            }
            catch (Exception e) {
               // Any failure, including an Error, is traced and treated as not admin. That false
               // result is still cached below, so the scan is not retried on later calls.
               mTrace.infoT("isAdmin", ((Principal)user).toString(), e);
            }
            catch (Throwable tr) {
               mTrace.infoT("isAdmin", ((Principal)user).toString(), tr);
            }
            // Only the store of the result takes the lock; the role scan above runs outside it, so
            // concurrent first calls may each perform the scan.
            synchronized (this) {
               // Cache the result in the isAdmin flag
               if (rc) {
                  this.isAdmin = IS_ADMIN;
               }
               else {
                  this.isAdmin = IS_NOT_ADMIN;
               }
            }
      }
      if (mTrace.beInfo()) {
         mTrace.infoT("isAdmin", "user: " + userID + " " + rc);
      }
      return rc;
   }

   public boolean isExternal() {
      // The user counts as external only when the first value equals true, ignoring case; a
      // missing or empty attribute, or any other value, gives false.
      String[] str = getValuesForKey("com.sap.security.core.usermanagement", "USER_ISEXTERNAL_ATTRIBUTE");
      if (str != null && (str.length > 0)) {
         return str[0].equalsIgnoreCase("true");
      }
      else {
         return false;
      }
   }

   /////////////////////////////////////////////////////////////////////////////
   // User Attributes
   /////////////////////////////////////////////////////////////////////////////

   /**
    * Gets a server transient session attribute
    * @param key	Sting name of the transient session attribute
    */
   public Object getTransientAttribute(String key) {
      if (user != null) {
         // Transient attributes live on the held user object in the default namespace and are not
         // read from the store; without a user the result is null.
         return user.getTransientAttribute("com.sap.security.core.usermanagement", key);
      }
      else {
         return null;
      }
   }
   /**
    * Sets a server transient session attribute
    * @param key	Sting name of the transient session attribute
    * @param value Object value of the transient session attribute to be set
    */
   public void setTransientAttribute(String key, Object value) {
      // At debug level, traces key and value together with a new Exception so the log shows the
      // caller's stack; null arguments are printed as the text null.
      if (location.beDebug()) {
         Object[] parameters = new Object[] {(key != null ? key : "null"), (value != null ? value : "null")};
         location.traceThrowableT(Severity.DEBUG, "Trying to set transient attribute {0} with value {1}.", parameters, new Exception());
      }
      if (user != null) {
         user.setTransientAttribute("com.sap.security.core.usermanagement", key, value);
      }
   }

   /**
    * Removes a server transient session attribute
    * @param key String name of the transient session attribute
    */
   public void removeTransientAttribute(String key) {
      if (user != null) {
         // Removal is done by storing null under the key in the default namespace.
         user.setTransientAttribute("com.sap.security.core.usermanagement", key, null);
      }
   }

   /**
    * Gets all server transient session attribute name strings
    * @return Enumeration of the transient session attribute name strings
    */
   public Enumeration getTransientAttributeNames() {
      Enumeration tNames = null;
      try {
         if (user != null) {
            // The cast to AbstractWrapper exposes the transient attributes as an Iterator, which
            // enumerate adapts into an Enumeration.
            tNames = enumerate(((com.sap.security.core.imp.AbstractWrapper)user).getTransientAttributes("com.sap.security.core.usermanagement"));
         }
      }
      catch (Throwable ex) {
         // Any Throwable, such as a user object of another class, is only traced as a warning; the
         // method then falls through to the empty result below.
         mTrace.warningT("getTransientAttributeNames", this.userID, ex);
      }
      if (tNames == null) {
         // Guarantees a non-null Enumeration, so callers can iterate without a null check even
         // when no user is held.
         tNames = new Vector(0).elements();
      }
      return tNames;
   }

   public String getCompanyName() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getCompany();
      }
      catch (UMException umex) {
         mTrace.infoT("getCompanyName", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }


   public String getPobox() {
      // Same first-value-or-null pattern as getDescription, read through the two-argument lookup.
      String[] pobox = getValuesForKey("com.sap.security.core.usermanagement", "pobox");
      if (pobox != null && pobox.length > 0) {
         return pobox[0];
      }
      else {
         return null;
      }
   }

   public boolean isInRole(String roleID) {
      boolean rc = false;
      try {
         // A role id is passed to this method. The role id needs to be valid for the user management engine, and
         // not necessarily for all portal components.
         String uniqueIDOfRole = utils.convertPortalIDintoUMEID(roleID, 2);
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(userID);
         rc = umeUser.isMemberOfRole(uniqueIDOfRole, true);
      }
      catch (NoSuchPCDRoleException umex) {
         StringBuffer buf = new StringBuffer();
         buf.append("userID: ").append(userID).append(" roleID: ").append(roleID);
         mTrace.infoT("isInRole", buf.toString(), umex);
         throw new UserManagementRuntimeException(umex.getMessage());
      }
      catch (UMException ume) { // NoSuchPCDRoleException extend UMException
         StringBuffer buf = new StringBuffer();
         buf.append("userID: ").append(userID).append(" roleID: ").append(roleID);
         mTrace.infoT("isInRole", buf.toString(), ume);
         throw new UserManagementRuntimeException(ume.toString());
      }
      if (mTrace.beInfo()) {
         mTrace.infoT("isInRole", "user: " + userID + " role: " + roleID + " " + rc);
      }
      return rc;
   }

   /**
    * Getting the accessibility level
    */
   public int getAccessibilityLevel() {
      try {
         com.sap.security.api.IUser umeUser = UMFactory.getUserFactory().getUser(this.userID);
         return umeUser.getAccessibilityLevel();
      }
      catch (UMException umex) {
         mTrace.infoT("getAccessibilityLevel", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }

   // Only instances of IUser can be equal to this user
   public boolean equals(Object another) {
      boolean rc = false;
      // null fails the instanceof test, so equals(null) returns false; any object that is not the
      // package's IUser is unequal.
      if (another instanceof IUser) {
         rc = this.equals((com.torberel.portal.security.usermanagement.IUser)another);
      }
      return rc;
   }

   /**
    * Package-private accessor; toString also uses it to mark service users in its output.
    */
   boolean isServiceUser() {
      if (mTrace.beInfo()) {
         mTrace.infoT("isServiceUser", "user: " + this.userID + " " + this.isServiceUser);
      }
      return this.isServiceUser;
   }

   public boolean isAuthenticated() {
      boolean rc = false;
      // A positive result is cached, while a negative one is recomputed on every call.
      if (isAuthenticated == false) {
         // Set isAuthenticated to true if user is authenticated
         if (user != null) {
            try {
               rc = UMFactory.getLogonAuthenticator().isAuthenticated(user);
               if (rc == false) {
                  // If the logon authenticator says no, the user still counts as authenticated
                  // when the anonymous user factory reports its unique id as anonymous. This
                  // relies on that factory being an AnonymousUser; a failed cast is caught below.
                  rc = ((com.sap.security.core.logon.imp.AnonymousUser)UMFactory.getAnonymousUserFactory()).isAnonymousUser(((IPrincipal)user).getUniqueID());
               }
               if (rc == true) {
                  synchronized (this) {
                     this.isAuthenticated = true;
                  }
               }
            }
            catch (Exception ex) {
               mTrace.infoT("getAccessibilityLevel", this.userID, ex);
               // Any exception during the check is traced and reported as not authenticated, and
               // nothing is cached.
               rc = false;
            }
         }
      }
      else {
         rc = true;
      }
      if (mTrace.beInfo()) {
         mTrace.infoT("isAuthenticated", "user: " + userID + " " + rc);
      }
      return rc;
   }


   /**
    * Builds a multi-line diagnostic string; it calls getId and hashCode, so it needs the held
    * objects and userID set by the constructor.
    */
   public String toString() {
      StringBuffer buf = new StringBuffer(800); // a lot of information...
      String NEWLINE = "\n";
      buf.append("WPUser default_namespace: ").append(this.getDefaultNamespace()).append(NEWLINE);
      buf.append(super.toString());
      buf.append(" WPUser: ").append("(" + this.getId() + ")").append("[").append(getClass().getName()).append("@").append(hashCode()).append("]").append(NEWLINE);

      if (this.isServiceUser()) {
         buf.append(" ServiceUser ");
      }
      if (AuthorizationFlags != null) {
         buf.append(" AuthorizationFlags: ").append(AuthorizationFlags.toString()).append(NEWLINE);
      }
      if (user != null) {
         buf.append(NEWLINE).append(" UME user object ").append(((Principal)user).toString());
      }
      else {
         buf.append(" UME user object is null ");
      }
      return buf.toString();
   }

   /**
    * Returns the logon Id of the user.
    *
    * <p>
    * Example: someUserNameExample
    * </p>
    *
    * @return The logon Id of the user.
    */
   public String getName() {
      try {
         // Reads the name through the java.security.Principal view of the freshly fetched user.
         com.sap.security.api.IUser umeUser = (com.sap.security.api.IUser)UMFactory.getUserFactory().getUser(this.userID);
         return ((Principal)umeUser).getName();
      }
      catch (UMException umex) {
         mTrace.infoT("getName", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
   }


   // backend logon methods

   public void enrich(javax.servlet.http.HttpServletRequest request, Properties JCOProps,
         String system, String authMethod) {
      // Every call throws UnsupportedOperationException; callers must use the other enrich
      // overloads.
      throw new UnsupportedOperationException("Not supported anymore");
   }

   /**
    * Perform the enrichment of Http URL connections for this user by setting the MYSAPSSO2 cookie in the connection object.
    *
    * @param connection
    *            URL connection object that is part of a larger connection.
    */
   public void enrich(javax.servlet.http.HttpServletRequest request, HttpURLConnection connection) {
      // The request argument is not read; the ticket comes from the user's $transient$
      // MYSAPSSO2_STRING attribute. With no ticket, the connection is left unchanged.
      try {
         // get MYSAPSSO2 cookie value if it exists
         String[] attributeArray = null;
         attributeArray = ((IPrincipal)UMFactory.getUserFactory().getUser(this.userID)).getAttribute("$transient$", "MYSAPSSO2_STRING");
         if (attributeArray == null || attributeArray.length == 0) {
            return;
         }
         // set the Cookie header on the connection to the SSO2 ticket
         connection.setRequestProperty("Cookie", "MYSAPSSO2=" + attributeArray[0]);
      }
      catch (UMException umex) {
         mTrace.infoT("enrich", this.userID, umex);
         throw new UserManagementRuntimeException(umex.getMessage(), umex);
      }
      return;
   }

   /**
    * Looks up the backend system by the connection's remote application alias in the first
    * landscape wrapper, fetches mapping data for that system and the held user, and hands the
    * resulting logon map to the connection. Returns true only when all of that succeeds.
    */
   public boolean enrich(AbstractBackendConnection abc) {
      IUserMappingData iumd = null;
      IUserMapping ium = UMFactory.getUserMapping();
      ISystemLandscapeWrapper slw = getLandscape();
      String sys = abc.getRemoteApplication();
      boolean rc = false;
      // With no registered landscape wrapper, returns false and leaves the connection untouched.
      if (slw == null) {
         return false;
      }
      ISystemLandscapeObject islo = null;
      HashMap logonData = new HashMap();
      try {
         islo = slw.getSystemByAlias(sys);
         iumd = ium.getUserMappingData(islo, this.getUMEUser());
         iumd.enrich(logonData);
         // Runs only after enrich succeeded, so a failed mapping never passes a partial map to the
         // connection.
         abc.setLogonData(logonData);
         rc = true;
      }
      catch (NoLogonDataAvailableException e) {
         // Missing logon data and failures inside the landscape implementation are both traced and
         // reported as false rather than thrown.
         mTrace.infoT("enrich", this.userID, e);
         rc = false;
      }
      catch (ExceptionInImplementationException e) {
         mTrace.infoT("enrich", this.userID, e);
         rc = false;
      }
      return rc;
   }

   /*
   * Gets the UME user object for this user.
   *
   * @return IUser UME object encapsulated by this user Wrapper.
   */
   public com.sap.security.api.IUser getUMEUser() {
      // Returns the held object, not a fresh factory lookup.
      return user;
   }

   public String getUMEId() {
      return this.userID;
   }

   /**
    * Only the first registered landscape wrapper is used; a null or empty list gives null, which
    * enrich(AbstractBackendConnection) turns into a false result.
    */
   static ISystemLandscapeWrapper getLandscape() {
      ArrayList slwCol = com.sap.security.api.UMFactory.getSystemLandscapeWrappers();
      if (slwCol == null || slwCol.size() == 0) {
         return null;
      }
      return (ISystemLandscapeWrapper)slwCol.get(0);

   }

   /**
    * Converts an iterator into an enumeration. The iterator should not be
    * manipulated after the conversion is done.
    * @param iter	Iterator Iterator object to be converted
    * @return	Enumeration representing the Iterator
    */
   public static Enumeration enumerate(Iterator iter) {
      // The adapter reads straight from the iterator, so each nextElement is a plain next call;
      // calling it past the end throws NoSuchElementException, as Iterator.next does.
      final Iterator iterator = iter;
      return new Enumeration() {
         public boolean hasMoreElements() {
            return iterator.hasNext();
         }
         public Object nextElement() {
            return iterator.next();
         }
      };
   }


} // end of class User50_Impl
