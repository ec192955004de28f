package com.torberel.portal.security.usermanagement;

import java.util.Collection;

/**
 *
 * <CODE>WPGroup</CODE> is the default implementation of the <CODE>IGroup</CODE>
 * interface.
 */
public class WPGroup extends WPPrincipal implements IGroupEx, IGroup {

   /**
    * Child lists load lazily. Each flag records whether its list has been fetched; a failed fetch
    * leaves its flag false so the next call tries again.
    */
   private static final Logger logger = new Logger(Logger.MSG_WARN, "WPGroup");
   private static final String MEMBERS = "groupMembers";
   private Collection _directChildGroups = null;
   private Collection _directChildUsers = null;
   private Collection _allChildGroups = null;
   private Collection _allChildUsers = null;
   private boolean directChildGroupsPopulated = false;
   private boolean directChildUsersPopulated = false;
   private boolean allChildGroupsPopulated = false;
   private boolean allChildUsersPopulated = false;

   /**
    * WPGroup Constructor. Initialize object due to internal scope.
    * 
    * @param gid Group identifier (unique ID).
    */
   public WPGroup(String gid) {

      super(gid);
      // The id "everybody", in any case, marks the anonymous group. That group is never loaded
      // from persistence.
      if (gid.equalsIgnoreCase("everybody")) {
         this._isAnonymous = true;
         setDisplayNameInternal(gid);
         this._displayId = gid;
      }

      // A non-anonymous group built this way loads its data at once.
      if (_isAnonymous == false) {
         
         this._directChildGroups = new java.util.HashSet();
         this._allChildUsers = new java.util.HashSet();
         this._allChildGroups = new java.util.HashSet();
         this._directChildUsers = new java.util.HashSet();
         
         populateData();
         this._isPopulated = true;
         this._isTrusted = false;
      } else

      {
         this._directChildUsers = new java.util.HashSet();
         // Both fields point to the same set, so users added as direct children also appear as all
         // children.
         this._allChildUsers = this._directChildUsers;
      }
   }

   public String toString() {
      StringBuffer buf = new StringBuffer();

      buf.append("WPGroup default_namespace: ").append(this.property_mapper).append("\n");
      buf.append(super.toString());
      return buf.toString();
   }

   protected void populateDirectChildGroups() {
      // The flag is never set for "everybody", so this check runs on every call.
      if (this._uniqueId.equalsIgnoreCase("everybody"))
         return;
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         upm.populateDirectChildGroups(this);
         this.directChildGroupsPopulated = true;
      } catch (UserManagementException e) {
         logger.log("Cannot populateDirectChildGroups for group" + toString() + e.getMessage(), Logger.MSG_ERR);
      }
   }

   protected void populateDirectChildUsers() {
      if (this._uniqueId.equalsIgnoreCase("everybody"))
         return;
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         upm.populateDirectChildUsers(this);
         this.directChildUsersPopulated = true;
      } catch (UserManagementException e) {
         logger.log("Cannot populateDirectChildUsers for group" + toString() + e.getMessage(), Logger.MSG_ERR);
      }
   }

   protected void populateAllChildGroups() {
      if (this._uniqueId.equalsIgnoreCase("everybody"))
         return;
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         upm.populateAllChildGroups(this);
         this.allChildGroupsPopulated = true;
      } catch (UserManagementException e) {
         logger.log("Cannot populateAllChildGroups for group" + toString() + e.getMessage(), Logger.MSG_ERR);
      }
   }

   protected void populateAllChildUsers() {
      if (this._uniqueId.equalsIgnoreCase("everybody"))
         return;
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         upm.populateAllChildUsers(this);
         this.allChildUsersPopulated = true;
      } catch (UserManagementException e) {
         logger.log("Cannot populateAllChildUsers for group" + toString() + e.getMessage(), Logger.MSG_ERR);
      }
   }

   protected void populateData() {
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         upm.populateGroup(this);
      } catch (UserManagementException e) {
         logger.log("Cannot populateData for group" + toString() + e.getMessage(), Logger.MSG_ERR);
      }

   }

   /**
    * Fill the direct child users with all users found by a default user search.
    */
   protected void populateAnonymousUsers() {

      // For "everybody" this fills the shared direct/all user set from a default user search.
      UserPersistenceManager upm = UserPersistenceManager.getInstance();
      try {
         IUserFactory userFactory = UMFactory.getInstance().getDefaultFactory();
         ISearchUserEx searchUser = (ISearchUserEx) userFactory.getSearchUser();
         String foundUsers[] = upm.search(searchUser);

         if (foundUsers != null) {
            for (int i = 0; i < foundUsers.length; i++) {
               this._directChildUsers.add(foundUsers[i]);
            }
         }
      }

      catch (UserManagementException e) {
         logger.log("Cannot populateData for user" + toString() + e.getMessage(), Logger.MSG_ERR);
      }
   }

   /**
    * Refresh the internal state of the object.
    *
    * @throws UserManagementException general error.
    */
   public void refresh() throws UserManagementException {
      // clear() resets the four child-list flags, so those lists reload on their next access.
      clear();
      populateData();
   }

   /**
    * Retrieve the datakeys of a given namespace for a group. The namespace is the
    * <B>property mapper</B> that is used to combine specific group attrubutes to
    * a common group.
    *
    * @param namespace Namespace (Property mapper) string identifier.
    *
    * @return Return the datakey(s) in this given namespace.
    *
    */
   public String[] getKeys(String namespace) {
      checkPopulateState();
      return this._nameSpace.getElementNames(namespace);
   }

   public boolean isGroup() {
      return true;
   }

   /**
    * Comparator method for WPGroup objects.
    *
    * @param obj Object to compare this object with.
    *
    * @return Return <CODE>true</CODE> if object has same identity.
    *
    */
   public boolean equals(IUMPrincipal obj) {

      boolean rc = false;
      if (obj instanceof IGroup) // is a group, compare ids
      {
         // Ids match without regard to case. This overloads equals rather than overriding
         // equals(Object), so hash-based collections do not use it.
         if (((IGroup) obj).getId().equalsIgnoreCase(this.getId())) {
            rc = true;
         }

      }
      return rc;
   }

   /**
    * Retrieve the datakeys of the default namespace for a group.
    *
    * @return Set of datakeys for a group.
    *
    */
   public String[] getKeys()
      {
         checkPopulateState();
         
         return getKeys(this.property_mapper);
      }

   /**
    * Return all the values for a given datakey in a given namespace.
    *
    * @param namespace Namespace (Property mapper) string identifier.
    * @param datakey Data key string identifier (full key).
    *
    * @return The values for the given key.
    * <CODE>null</CODE>= values not present.
    *
    */
   public String[] getValuesForKey(String namespace, String datakey) {
      // Unlike the one-argument overload, this does not trigger loading; it returns only what is
      // already in the bag.
      return this._nameSpace.getElement(namespace, datakey);
   }

   /**
    * This method returns the value(s) of a key in the default namespace
    * 
    * @param datakey, a String containing the datakey name
    * @return an array. If more than one value exists, an array with all the key's values
    *         will be returned, otherwise, only a one value array will be returned
    * @throws UserManagementException
    */
   public String[] getValuesForKey(String datakey) throws UserManagementException{

      checkPopulateState();
      return getValuesForKey(this.property_mapper, datakey);

   }

   /**
    * Return the user(s) that are direct children for this group.
    *
    * @return Direct child <CODE>users</CODE> for this group.
    */
   public String[] getDirectChildUsers() {

      this.checkPopulateState();
      if (this.directChildUsersPopulated == false)
         this.populateDirectChildUsers();

      if (this._directChildUsers != null) {

         // The search runs at most once, the first time _isPopulated is false; checkPopulateState
         // never sets it for "everybody".
         if (this.getId().equalsIgnoreCase("everybody") && !this._isPopulated) {
            this.populateAnonymousUsers();
            this._isPopulated = true;
         }
         return (String[]) this._directChildUsers.toArray(new String[0]);

      }
      return null;
   }

   /**
    * Return the name(s) of the child <CODE>group</CODE> that are contained direct in
    * this group.
    *
    * @return Direct child <CODE>groups</CODE> names, or <CODE>null</CODE> if none
    * present or group doesnt contain further groups.
    */
   public String[] getDirectChildGroups() {

      this.checkPopulateState();
      if (this.directChildGroupsPopulated == false)
         this.populateDirectChildGroups();

      if (this._directChildGroups != null) {
         return (String[]) this._directChildGroups.toArray(new String[0]);
      }
      return null;
   }

   /**
    * Return the name(s) of the child <CODE>group(s)</CODE> that are contained in this
    * group.
    *
    * @return Direct and indirect child <CODE>groups</CODE> names.
    */
   public String[] getChildGroups() {

      this.checkPopulateState();
      return getAllChildGroups();

   }

   /**
    * Return the name(s) of the child <CODE>group(s)</CODE> that are contained in this
    * group.
    *
    * @return All direct and indirect child <CODE>groups</CODE> names.
    */
   public String[] getAllChildGroups() {

      this.checkPopulateState();
      if (this.allChildGroupsPopulated == false)
         this.populateAllChildGroups();

      if (this._allChildGroups != null) {
         return (String[]) this._allChildGroups.toArray(new String[0]);
      }
      return null;

   }

   /**
    * Return all the users that are contained in this group.
    *
    * @return All direct and indirect child <CODE>users</CODE> present in this group.
    */
   public String[] getAllChildUsers() {

      this.checkPopulateState();
      if (this.allChildUsersPopulated == false)
         this.populateAllChildUsers();
      if (this._allChildUsers != null) {

         // Because the two user sets are the same object, a search started from either accessor
         // fills both.
         if (this.getId().equalsIgnoreCase("everybody") && !this._isPopulated) {
            this.populateAnonymousUsers();
            this._isPopulated = true;
         }
         return (String[]) this._allChildUsers.toArray(new String[0]);
      }

      return null;

   }

   /**
    * Return the parent group(s) that this group persist in.
    *
    * @return All parent groups that this group resides in.
    */
   public String[] getParentGroups() {
      this.checkPopulateState();
      return this.getAllParentGroups();
   }

   /**
    * Indicate if group contains a given user.
    *
    * @param uid The user identifier
    * 
    * @return <CODE>true</CODE> if group contains user
    */
   public boolean containsUser(String uid) {
      // "everybody" contains every uid without a lookup. A failed lookup below answers false.
      if (this._uniqueId.equalsIgnoreCase("everybody"))
         return true;

      try {
         return WPUserFactory.getInstance().getUserInternal(uid)
            .isInGroup(this._uniqueId);
      }

      catch (UserManagementException umex) {
         logger.log("Cannot check if user \"" + uid + "\" is in group " + this._uniqueId + ": " + umex.getMessage(), Logger.MSG_ERR);
         return false;
      }
   }

   /**
    * Indicate if group contains a given group.
    *
    * @param uid The group identifier
    * 
    * @return <CODE>true</CODE> if group contains group
    */
   public boolean containsGroup(String uid) {
      this.checkPopulateState();
      if (this.allChildGroupsPopulated == false)
         this.populateAllChildGroups();
      // Set membership is case-sensitive, unlike the id comparisons elsewhere in this class.
      if (this._allChildGroups != null && this._allChildGroups.contains(uid))
         return true;

      return false;
   }

   /**
    * Extended API from IGroup, that returns all the users contained in this group.
    *
    * @return All direct and indirect child <CODE>users</CODE> present in this group.
    */
   public String[] getUsers() {

      return getAllChildUsers();
   }

   /**
    * Returns the live set, creating it on first use. Only population state 0 creates the sets in
    * the constructor.
    */
   public java.util.Collection getDirectChildGroupsCollection() {
      if (this._directChildGroups == null) {
         this._directChildGroups = new java.util.HashSet();
      }
      return this._directChildGroups;

   }

   public java.util.Collection getDirectChildUsersCollection() {
      if (this._directChildUsers == null) {
         this._directChildUsers = new java.util.HashSet();
      }
      return this._directChildUsers;

   }

   public java.util.Collection getAllChildGroupsCollection() {

      if (this._allChildGroups == null) {
         this._allChildGroups = new java.util.HashSet();
      }
      return this._allChildGroups;
   }

   public java.util.Collection getAllChildUsersCollection() {

      if (this._allChildUsers == null) {
         this._allChildUsers = new java.util.HashSet();
      }
      return this._allChildUsers;
   }

   public int getType() {
      return 1;
   }

   /*
       * @see com.torberel.portal.security.usermanagement.IGroup#getDescription()
    
       */
   public String getDescription() {
      checkPopulateState();
      // Only the first value is returned; null when the key is missing or has no values.
      String[] str = getValuesForKey(this.property_mapper, "description");
      if (str != null && str.length != 0) {
         return str[0];
      }
      return null;
   }

   /**
    * Clean object variables internally.
    */
   protected void clear() {

      super.clear();
      if (this._directChildGroups != null) this._directChildGroups.clear();
      if (this._directChildUsers != null) this._directChildUsers.clear();
      if (this._allChildGroups != null) this._allChildGroups.clear();
      if (this._allChildUsers != null) this._allChildUsers.clear();
      this.directChildGroupsPopulated = false;
      this.directChildUsersPopulated = false;
      this.allChildGroupsPopulated = false;
      this.allChildUsersPopulated = false;
   }

   /**
    * State 0 loads now, 1 defers loading, and 2 defers it and checks that the group exists on
    * first access. Any other value leaves both flags as the superclass set them.
    */
   WPGroup(String gid, int populationState) {
      super(gid);
      init(gid, populationState);
      switch (populationState) {

         case MINIMUM_GROUP:

            this._isPopulated = false;
            this._isTrusted = false;
            break;
         case TRUSTED_GROUP:

            this._isPopulated = false;
            this._isTrusted = true;
            break;
         case POPULATED_GROUP:

            this._isPopulated = !this._isAnonymous;
            this._isTrusted = false;

            // The anonymous group loads nothing here; its users are searched on first access.
            if (!this._isAnonymous) {
               populateData();
            }
            break;

      }

   }

   private void init(String gid, int populationState) {

      if (gid.equalsIgnoreCase("everybody")) {
         this._isAnonymous = true;
         setDisplayNameInternal(gid);
         this._displayId = gid;
      }

      // For states other than 0 the sets stay null until the collection accessors create them.
      if (populationState == 0) {
         if (!(this._isAnonymous)) {
            this._directChildGroups = new java.util.HashSet();
            this._allChildUsers = new java.util.HashSet();
            this._allChildGroups = new java.util.HashSet();
            this._directChildUsers = new java.util.HashSet();

         }

         else

         {
            this._directChildUsers = new java.util.HashSet();
            this._allChildUsers = this._directChildUsers;
         }
      }
   }

   /**
    * Performs the deferred load on first access. A trusted group is first checked for existence. A
    * lookup error counts as not found and throws the unchecked NoSuchTrustedPrincipalException.
    */
   protected void checkPopulateState() {
      boolean found = false;
      if (!super._uniqueId.equalsIgnoreCase("everybody")) {
         if (!this._isPopulated) {
            if (this._isTrusted == true) {
               try {
                  found = upm.checkGroup(super._uniqueId);
               } catch (UserManagementException e) {
                  logger.log("Group: " + super._uniqueId + "): " + e.getMessage(), Logger.MSG_ERR, "checkPopulateState");
               }
               if (found == false) {
                  NoSuchTrustedPrincipalException rte =
                  new NoSuchTrustedPrincipalException("Trusted group " + super._uniqueId + " does not exist");
                  rte.printStackTrace();
                  throw rte;
               }
            }

            // The group is marked populated even if populateData only logged a failure, so no
            // retry follows. Clearing _isTrusted means the existence check runs only once.
            populateData();
            this._isPopulated = true;
            this._isTrusted = false;
         }
      }
   }

}
