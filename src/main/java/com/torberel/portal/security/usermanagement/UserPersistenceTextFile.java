/*
 * Serves user, group and role lookups, password checks, searches and updates from one Java
 * properties file whose keys have the form principal.attribute, such as jdoe.id, jdoe.roles or
 * staff.members. The constructor reads portal parameters, and init must run next: it takes the
 * file location, primary key and attribute mapping from the data source and loads the whole file
 * into the shared userData Properties, which every later read scans key by key. Checks and
 * searches treat a principal as a group by its isGroup key, while group lookups and role walks go
 * by its members key. Multi-valued entries such as roles and members are lists split by the
 * configured delimiter. Updates change userData in memory and then rewrite the complete file under
 * a lock on userData, while namespace attributes that have no mapping are kept in a separate file
 * named after the principal id, next to the main file.
 */
package com.torberel.portal.security.usermanagement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Adapter that holds all principal data in memory in userData; the map and path fields set in init
 * are read by every lookup, so no lookup may run before init has completed.
 */
public class UserPersistenceTextFile implements IUserPersistence {
    private static final Logger logger = new Logger(Logger.MSG_WARN, "UserPersistenceTextFile");
    /**
     * Platform path separator, used to cut the directory part off the main file path when the
     * per-principal file name is derived.
     */
    private static final String SLASH = System.getProperty("file.separator");
    private static final String SUFFIX = ".txt";
	/**
	 * STARTMARK and ENDMARK enclose the namespace name in each line of a per-principal file, as in
	 * jdoe.namespace.(#ns#).attr=v1,v2.
	 */
	private static final String STARTMARK = "(#";
	private static final String ENDMARK = "#)";

    private static final String MEMBERS = "members";
    private static final String ROLES = "roles";
	/**
	 * Key suffix whose mere presence, with any value, marks a principal as a group in checks and
	 * searches.
	 */
	private static final String ISGROUP = "isGroup";
    /**
     * USER and GROUP are the type codes passed to getAttributes and searchAttributeContext;
     * getAttributes returns null for GROUP when no members key exists.
     */
    private static int USER = 0;
    private static int GROUP = 1;
	/**
	 * Separates name=value pairs inside an additionallogondata value, for example
	 * client=100:lang=EN.
	 */
	private static String ADDITIONALLOGONDATA_DELIMITER = ":";
	private static final String ADDITIONALLOGONDATA = "additionallogondata";
    /**
     * Fallback list separator used when the entrySeparator parameter is missing or unreadable.
     */
    private static final String VALUEDELIMITER = ",";
    private String host = null;
    private String portNumber = null;
    private String valueDelimiter = null;
    private Hashtable env = null;
    private String memberAttribute = null;
    private String ns_default = null;
    private String user_textfile_filename = null;
    private String user_naming_attribute = null;
    /**
     * In-memory copy of the main file; reads scan its keys, and updates write to it before
     * saveUserData writes it back to disk.
     */
    private Properties userData = null;
    private String primaryKey = null;
    private String filename = null;
    /**
     * The path that actually opened in init, either the configured root or its resolved absolute
     * form; it is the target of saveUserData and the base for per-principal file names.
     */
    private String realFilename = null;
    private String searchFilter = null;
    private String name = null;
    /**
     * Index passed to the data source getters; it stays 0, so root, primary key and attribute map
     * all come from slot 0.
     */
    private int dataSourceType = 0;
    /**
     * Logical attribute name to physical key suffix; it stays null when the data source provides
     * no map or an empty one.
     */
    private HashMap attributeMap = null;
    private HashMap groupAttributeMap = null;
    private HashMap roleAttributeMap = null;
    private String default_role = null;
    /**
     * One flag per data kind, indices 0 to 2; init sets all three together once the file has
     * loaded.
     */
    private boolean[] dataSourceInitialized = new boolean[3];
    private IDataSource dataSource = null;

    /**
     * The group and role maps map members and roles to themselves, so memberAttribute is "members"
     * and every role lookup uses the key suffix "roles". Each parameter read that fails with
     * IOException is only logged and falls back to a default or stays null.
     */
    public UserPersistenceTextFile() {
        userData = new Properties();
        groupAttributeMap = new HashMap();
        groupAttributeMap.put(MEMBERS, MEMBERS);
        groupAttributeMap.put(ROLES, ROLES);
        memberAttribute = (String) groupAttributeMap.get(MEMBERS);
        roleAttributeMap = new HashMap();
        roleAttributeMap.put(ROLES, ROLES);
        try {
            default_role = Parameters.getProperties().getProperty("default_role");
        } catch (IOException e) {
            logger.log("IOException: could not read default_role", Logger.MSG_WARN);
        }
        // The default role is never written into a stored role list by updateRolesContext.
        if (default_role == null)
        default_role = "portal_user";
        try {
            valueDelimiter = Parameters.getProperties().getProperty("entrySeparator");
        } catch (IOException e) {
            logger.log("IOException: could not read entrySeparator", Logger.MSG_WARN);
        }
        if (valueDelimiter == null)
            valueDelimiter = VALUEDELIMITER;
        // If reading the parameters fails, any of these three not yet assigned stays null;
        // ns_default is the namespace under which readContext and the searches keep attributes.
        try {
            ns_default = Parameters.getProperties().getProperty("ns_default");
            user_textfile_filename = Parameters.getProperties().getProperty("user_textfile_filename");
            user_naming_attribute = Parameters.getProperties().getProperty("user_naming_attribute");
        } catch (IOException e) {
            logger.log("IOException: could not read Parameters properties: ns_default, user_textfile_filename, user_naming_attribute", Logger.MSG_WARN);
        }
    }

    public void setDataSourceId(String id) throws UserManagementException {

    }

    /**
     * Missing name, root or primary key values are only logged and init goes on, so a later lookup
     * can fail on them. The data is read only here; changes made to the file by other processes
     * are not picked up afterwards.
     */
    public void init(IDataSource dataSource) throws UserManagementException {
        FileInputStream fileInputStream = null;
        this.dataSource = dataSource;
        name = dataSource.getName();
        if (name == null) {
            logger.log("init: datasource name not set", Logger.MSG_ERR);
        }
        // get the data source configuration from the data source
        filename = dataSource.getRoot(dataSourceType);
        if (filename == null) {
            logger.log("init: datasource root not set for adapter " + name, Logger.MSG_ERR);
        }
        primaryKey = dataSource.getPrimaryKey(dataSourceType);
        if (primaryKey == null) {
            logger.log("init: datasource primary key not set for adapter " + name, Logger.MSG_ERR);
        }
        // The entries are copied into a new HashMap so that later puts, such as the id mapping
        // added by searchAttributeContext, change this copy only.
        if (dataSource.getAttributeMap(dataSourceType) != null) {
            if (dataSource.getAttributeMap(dataSourceType).isEmpty()) {
                logger.log("init: datasource attributeMap " + name + " is empty ", Logger.MSG_ERR);
            }
            else {
                attributeMap = new HashMap(dataSource.getAttributeMap(dataSourceType));
            }
        }
        // now get the data including validation of filename
        try {
            // First tries the root as given; if it cannot be opened, the path is resolved through
            // getFilePath and tried once more.
            fileInputStream = new FileInputStream(filename);
        } catch (FileNotFoundException fnf) {
            // did not work go on
        }
        if (fileInputStream != null) {
            realFilename = filename;
        }
        else {
          // filename seems to be relative so get absolute path
            realFilename = getFilePath();
            if (realFilename != null) {
                try {
                    fileInputStream = new FileInputStream(realFilename);
                } catch (FileNotFoundException fnf) {
                    // did not work either
                }
            }
        }
        if (fileInputStream != null) {
            logger.log("init: datasource text file found for adapter " + name, Logger.MSG_INFO);
            try {
                // Properties.load parses key=value lines; a failure leaves all three
                // initialization flags false, so isInitialized reports the source as unusable.
                userData.load(fileInputStream);
                logger.log("init: datasource text file loaded for adapter " + name, Logger.MSG_INFO);
                // The role data lives in the same file, so all three kinds become ready at the
                // same moment.
                dataSourceInitialized[0] = true;
                dataSource.setInitialized(0, true);
                dataSourceInitialized[1] = true;
                dataSource.setInitialized(1, true);
                // the role data is read from the same file as the user and group data
                dataSourceInitialized[2] = true;
                dataSource.setInitialized(2, true);
                fileInputStream.close();
            } catch (IOException e) {
                logger.log("UserPersistenceTextFile::init load data file failed " + filename + " System Msg: " + e, Logger.MSG_ERR);
            }
        }
        else {
            logger.log("init: datasource text file for adapter " + name + " with location " + filename + " NOWHERE found", Logger.MSG_ERR);
        }
    }

    /**
     * Returns the id itself when a key id.id exists and id.isGroup does not, otherwise null.
     * Example: with jdoe.id=jdoe in the file the result is "jdoe"; with admins.id and
     * admins.isGroup it is null. The key suffix is the literal "id", not the mapped primary key.
     */
    public String checkUser(String id) {

        String key = null;
        String result = null;
        key = id + "." + "id";
        if (userData.containsKey(key)) {
            // the id must at least occur once in file to be a valid principal
            // also have to check, if the principal is a group
            key = id + "." + ISGROUP;
            if (!userData.containsKey(key)) {
                // principal is no group so it is a user
                result = id;
            }
        }
        return result;
    }

    /**
     * The mirror image of checkUser: true only when both id.id and id.isGroup are present.
     */
    public boolean checkGroup(String id) {

        String key = null;
        key = id + "." + "id";
        if (userData.containsKey(key)) {
            // the id must at least occur once in file to be a valid principal
            // also have to check, if the principal is a group
            key = id + "." + ISGROUP;
            if (userData.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    public void openConnection() {

    }

    /**
     * Accepts any role id, including ones that appear in no roles list.
     */
    public boolean checkRole(String id) {

        return true;
    }

    public void createUser(IUserEx user) throws UserManagementException {

    }

    public boolean isOK() {
        return false;
    }

    public boolean equals(Object adapter) {
        return false;
    }

    public String getDataSourceId() {
        return name;
    }

    /**
     * Order of steps: the unmapped namespace values are written to the per-principal file first,
     * then role and mapped attribute changes go into userData, and finally, under the userData
     * lock, the mapping changes are applied and the whole main file is rewritten. That single
     * saveUserData call persists every earlier change to userData; if it throws, the changes stay
     * in memory only.
     */
    public void updateUser(IUserEx user) throws UserManagementException {
        writeUserDataBag("namespace", user.getNameSpaceDataBag(), user.getId());
        updateRolesContext(user.getModifiedRoleDataBag(), user.getModifiedUnassignedRoles(), user.getId());
        updateAttributeContext(user.getModifiedNameSpaceDataBag(), user.getId());
        synchronized (userData) {
            updateUserMappingContext(user.getModifiedUserMappingDataBag(), user.getId());
            saveUserData();
        }
    }

    public void deleteUser(IUserEx user) throws UserManagementException {


        throw new UserManagementException("This feature is not implemented");
    }
    //populate children of a group

  	public IGroupEx populateAllChildGroups(IGroupEx group) throws UserManagementException {

      return group;
    }


  	public IGroupEx populateAllChildUsers(IGroupEx group) throws UserManagementException {


      return group;
    }


    public IGroupEx populateDirectChildGroups(IGroupEx group) throws UserManagementException {

        return group;
    }


  	public IGroupEx populateDirectChildUsers(IGroupEx group) throws UserManagementException {


      return group;
    }

   /**
    * The namespace attributes come back empty for a group without a members key, because
    * getAttributes then returns null. The group bag receives all ancestor groups, and the role bag
    * receives the group's direct roles plus those of every ancestor, which is why the group bag
    * must be filled before the roles are read.
    */
   public IGroupEx populate(IGroupEx group) throws UserManagementException {
        readContext(group.getNameSpaceDataBag(), group.getId(), GROUP);
        readGroupContext(group.getGroupDataBag(), group.getId(), true);
        // A fresh bag is used so that the direct parents can be read with getGroupNames without
        // mixing them into the group bag, which already holds all ancestors.
        WPDataBag directParentsBag = new WPDataBag();
        readGroupContext(directParentsBag, group.getId(), false);
        String[] directParents = directParentsBag.getGroupNames();
        Collection directParentsCollection = group.getDirectParentGroupsCollection();
        for (int i = 0; i < directParents.length; i++) {
          directParentsCollection.add(directParents[i]);
        }
        readRolesContextForPrincipal(group.getRoleDataBag(), group.getGroupDataBag(), group.getDirectRolesCollection(), group.getId());

        //read all child information for current group
        readUserGroupMembers(group.getAllChildUsersCollection(), group.getAllChildGroupsCollection(),
                             group.getId(), true);
        // The second walk stops at the first level, giving only direct child users and groups.
        readUserGroupMembers(group.getDirectChildUsersCollection(), group.getDirectChildGroupsCollection(),
                             group.getId(), false);
        readUserMappingContext(group.getUserMappingDataBag(), group.getId(), GROUP);
        return group;
    }

  	public IRoleEx populate(IRoleEx role) throws UserManagementException {
      readRolesContextForRole(role);
      return role;
    }


  	public IRoleEx populateDirectChildUsers(IRoleEx role) throws UserManagementException {

        return role;
    }


  	public IRoleEx populateDirectChildGroups(IRoleEx role) throws UserManagementException {

        return role;
    }

        public IRoleEx populateAllChildUsers(IRoleEx role) throws UserManagementException {

        return role;
    }


  	public IRoleEx populateAllChildGroups(IRoleEx role) throws UserManagementException {

        return role;
    }

    /**
     * Mapped attributes come from the main file and unmapped ones from the per-principal file,
     * both into the same namespace bag. The group bag is filled with all ancestors first; the
     * second call with false adds names that are already present and is used only for its returned
     * set of direct parents. The roles are read after that, so that roles inherited from every
     * ancestor are included.
     */
    public IUserEx populate(IUserEx user) throws UserManagementException {
        readContext(user.getNameSpaceDataBag(), user.getId(), USER);
        readUserDefinedValues("namespace", user.getNameSpaceDataBag(), user.getId());
        // read all groups, then the direct groups
        readGroupContext(user.getGroupDataBag(), user.getId(), true);
        Collection tmpDirectParentsCollection = readGroupContext(user.getGroupDataBag(), user.getId(), false);
        Collection directParentsCollection = user.getDirectParentGroupsCollection();
        directParentsCollection.addAll(tmpDirectParentsCollection);
        readRolesContextForPrincipal(user.getRoleDataBag(), user.getGroupDataBag(), user.getDirectRolesCollection(), user.getId());
        readUserMappingContext(user.getUserMappingDataBag(), user.getId(), USER);
        user.setDisplayId(user.getId());
        return user;
    }

    /**
     * Copies the collection in iteration order. An empty collection gives null rather than an
     * empty array, so user searches with no hits return null while group and role searches return
     * an empty array.
     */
    private String[] toStringArray(Collection matchedUsers) {

        String foundUsers[] = null;
        int i = 0;
        int count = 0;

        if (matchedUsers != null) {
            count = matchedUsers.size();
            if (count > 0) {
                foundUsers = new String[count];
                for (Iterator itMatchedUsers = matchedUsers.iterator(); itMatchedUsers.hasNext(); ) {
                    String uid = (String) itMatchedUsers.next();
                    foundUsers[i++] = uid;
                }
                return foundUsers;
            }
        } else
            throw new NullPointerException();

        return null;
    }

    /**
     * Builds one clause per attribute of the namespace from its first value only, for example
     * "(mail=a@x) (sn=Smith) " with a trailing space; further values of an attribute are ignored.
     */
    public String filter(WPDataBag NSBag, java.lang.String NS) {

        String[] attributeArray = null;
        String[] attributeValues = null;
        String filter = "";
        String attribute = null;

        attributeArray = NSBag.getElementNames(NS);
        for (int attributeIndex = 0; attributeIndex < attributeArray.length; attributeIndex++) {
            attribute = attributeArray[attributeIndex];
            attributeValues = NSBag.getElement(NS, attribute);
            filter += "(" + attribute + "=" + attributeValues[0] + ") ";
        }

        return filter;
    }

    public String[] search(com.torberel.portal.security.usermanagement.ISearchUserEx searchUser) throws UserManagementException {
        return toStringArray(searchContext(searchUser, USER));
    }

    public String[] search(com.torberel.portal.security.usermanagement.ISearchGroupEx searchGroup) throws UserManagementException {

        return (String[]) searchContext(searchGroup, GROUP).toArray(new String[0]);
    }

    /**
     * The search id is the role id unless the namespace bag has a displayid criterion, whose first
     * value then takes precedence. Example: a displayid of "adm*" finds roles such as admin and
     * administrator through the prefix match in searchRolesContext. A null search object searches
     * with a null id, which searchRolesContext turns into "*", so all roles are found.
     */
    public String[] search(ISearchRoleEx searchRole)
        throws UserManagementException {

        String searchID = null;
        if (searchRole != null)
            searchID = searchRole.getId();
        if (searchRole != null) {
            WPDataBag searchBag = searchRole.getNameSpaceDataBag();
            String[] displayIDs = searchBag.getElement(ns_default, "displayid");
            if (displayIDs != null) {
                searchID = displayIDs[0];
            }
        }

        // The result bag is filled only for wildcard searches; exact matches appear in the
        // returned array alone.
        String[] foundRoles = (String[]) searchRolesContext(searchID, searchRole != null ? searchRole.getResultDataBag() : null).toArray(new String[0]);

        if (searchRole != null) {
            String[] returningAttributes = searchRole.getReturningAttributes();
            // manage special naming
            if (returningAttributes != null) {
                for (int i = 0; i < returningAttributes.length; i++) {
                    String[] attributesToExchange = new String[] {
                        "displayid",
                        "displayname"};
                    for (int e = 0; e < attributesToExchange.length; e++) {
                        if (returningAttributes[i].equalsIgnoreCase(attributesToExchange[e])) {
                            // if the attribute is required in the return but not mapped
                            // the returned attribute is set to the id
                            if (attributeMap != null && !attributeMap.keySet().contains(attributesToExchange[e])) {
                                WPDataBag resultBag = searchRole.getResultDataBag();
                                String[] foundPrincipalsToChange = resultBag.getGroupNames();
                                for (int p = 0; p < foundPrincipalsToChange.length; p++) {
                                    String id = foundPrincipalsToChange[p];
                                    resultBag.addElement(foundPrincipalsToChange[p], attributesToExchange[e], new String[] {
                                                         id});
                                }
                            }
                        }
                    }

                }
                return foundRoles;
            }
        }

        return foundRoles;
    }

    public void setServerId(String id) throws UserManagementException {

        throw new UserManagementException("This feature is not implemented");
    }

  private void createLDAPEntry(String dn) throws UserManagementException {

  }

  private void createUserSubTree(String dn, String[] nsArray) throws UserManagementException {

  }

    /**
     * Joins id and primary key with a dot, e.g. "jdoe" and "uid" give "jdoe.uid"; either argument
     * null gives null. Readers cut the result at its first dot, so only the id part is used and an
     * id that contains a dot is truncated at it.
     */
    private String buildDN(String uid, String pk) {

        String dn = null;
        if ((uid != null) && (pk != null)) {
            dn = uid + "." + pk;
        }

        return dn;
    }


    /**
     * Each mapped logical attribute is looked up by its physical key suffix and its value split
     * into trimmed tokens. Example: with email mapped to mail and jdoe.mail= a@x, b@x the bag gets
     * email=[a@x, b@x] in ns_default. Roles are removed first, so they never show up as a
     * namespace attribute.
     */
    private void readContext(WPDataBag nsBag, String pkValue, int type) throws UserManagementException {

        String dn = buildDN(pkValue, primaryKey);

        HashMap attrs = getAttributes(dn, type);

        if (attrs != null && attributeMap != null) {
            attrs.remove(ROLES);
            Set keys = attributeMap.keySet();
            Iterator itKeys = keys.iterator();

            while (itKeys.hasNext()) {

                String logicalAttribute = (String) itKeys.next();
                String physicalAttribute = (String) attributeMap.get(logicalAttribute);
                String value = (String) attrs.get(physicalAttribute);
                if (value != null) {
                    StringTokenizer valueTokenizer = new StringTokenizer(value.trim(), valueDelimiter);
                    // only add attribute if it has at least one value
                                    int valueCount = valueTokenizer.countTokens();
                                    if (valueCount>0) {
                                        String[] valueArray = new String[valueTokenizer.countTokens()];
                                        int i=0;
                                        while(valueTokenizer.hasMoreTokens()) {
                                            valueArray[i++] = valueTokenizer.nextToken().trim();
                                        }
                                        nsBag.addElement(ns_default, logicalAttribute, valueArray);
                                    }
                }

            }
        }
    }

    /**
     * Collects the applications named in the value of the application.id attribute, then for each
     * mapped attribute and application reads the key application.app.physical. Example: with user
     * mapped to uid and application.id listing sap, the key jdoe.application.sap.uid fills
     * attribute user in namespace sap. For a group without a members key nothing is read.
     */
    private void readUserMappingContext(WPDataBag nsBag, String pkValue, int type) throws UserManagementException {
      String dn = buildDN(pkValue, primaryKey);
      HashMap attrs = getAttributes(dn, type);
      if(attrs==null) {
          logger.log("no attributes found for key " + dn + " group="+type,
                    Logger.MSG_DEBUG, " readUserMappingContext");
          return;
      }
      HashSet apps = new HashSet();
      Set attrsSet = attrs.keySet();
      Iterator attrsSetIterator = attrsSet.iterator();
      while(attrsSetIterator.hasNext()) {
        String currentAttribute = (String)attrsSetIterator.next();
        // The map keys are the parts after the principal id, so jdoe.application.id appears here
        // as application.id; the match ignores case.
        if(currentAttribute.equalsIgnoreCase("application.id")) {
          String allApplications = (String) attrs.get(currentAttribute);
          logger.log("Applications found for key " + dn + ": " + allApplications,
                    Logger.MSG_INFO, "readUserMappingContext");
          StringTokenizer st = new StringTokenizer(allApplications, valueDelimiter);
          while (st.hasMoreTokens()) {
            String currentAppName = st.nextToken().trim();
            apps.add(currentAppName);
          }
        }
      }
      // Without a mapping there is no attribute to resolve per application, so only the list of
      // applications has been read.
      if(attributeMap==null) {
          return;
      }
      Set logicalAttributes = attributeMap.keySet();
      Iterator itLogicalAttributes = logicalAttributes.iterator();
      while (itLogicalAttributes.hasNext()) {
          String currentKey = (String) itLogicalAttributes.next();
          Iterator itApps = apps.iterator();
          while (itApps.hasNext()) {
            String currentApp = (String) itApps.next();
            String currentAccessKey = "application." + currentApp + "." + (String)attributeMap.get(currentKey);
            String value = (String) attrs.get(currentAccessKey);
            if(value!=null) {
              // The additionallogondata value holds several pairs and is split into separate
              // attributes instead of being stored as one value.
              if(ADDITIONALLOGONDATA.equalsIgnoreCase(currentKey)) {
                resolveAdditionalLogondata(nsBag, currentApp, currentKey, value);
              } else {
                nsBag.addElement(currentApp, currentKey, new String[] {value});
                logger.log("setting usermapping for nameSpace:"+ currentApp + " attribute:" + currentKey + " value:" + value,
                Logger.MSG_INFO, "readUserMappingContext");
              }
            }
          }
      }
    }

  /**
   * Scans every key ending in .members; the group id is the text before the first dot. When the
   * principal appears in the member list, compared trimmed and ignoring case, the group is added
   * to the bag, if one is given, and to the returned set. Example: staff.members=jdoe and
   * all.members=staff give {staff} directly and {staff, all} with indirect groups included. Search
   * code passes a null bag and uses only the returned set.
   */
  private Collection readGroupContext(WPDataBag nsBag, String pkValue, boolean includeIndirectGroups) throws UserManagementException {
        Enumeration keys = userData.propertyNames();
        // if a member attribute of a group entry has one principal who is a direct parent the
        // group is added to the group data bag
        HashSet foundElements=new HashSet();
        while (keys.hasMoreElements()) {
          String key = (String) keys.nextElement();
          if (key.endsWith("." + memberAttribute)) {
              String id = key.substring(0, key.indexOf("."));
              String value = userData.getProperty(key);
              if (value != null) {
                StringTokenizer memberTokenizer = new StringTokenizer(value, valueDelimiter);
                while (memberTokenizer.hasMoreTokens()) {
                    String currentMember = memberTokenizer.nextToken().trim();
                    if (currentMember.compareToIgnoreCase(pkValue.trim()) == 0) {
                        if (nsBag != null)
                            nsBag.addElement(id, null, null);
                        foundElements.add(id);
                        // Recursion climbs one level per call, adding the parents of each group
                        // found, so deeper ancestors are also added to the bag.
                        if(includeIndirectGroups)
                            foundElements.addAll(readGroupContext(nsBag, id, includeIndirectGroups));
                    }
                }
              }
          }
        }
        return foundElements;
    }

    /**
     * Direct roles come from the principal's own roles key and go into both the role bag and the
     * direct roles collection; roles of the groups already in the group bag go into the role bag
     * only. Example: jdoe.roles=editor and staff.roles=reader with staff in the group bag give
     * role bag {editor, reader} and direct roles {editor}.
     */
    private void readRolesContextForPrincipal(WPDataBag nsBag, WPDataBag groupBag, Collection directRoles, String pkValue) throws UserManagementException {

        StringTokenizer roleTokenizer = null;
        String currentRole = null;

        String roleAttribute = (String) roleAttributeMap.get(ROLES);
        String roleGroupAttribute = (String) groupAttributeMap.get(ROLES);

        String key = pkValue + "." + roleAttribute;
        String value = userData.getProperty(key);
        if (value != null) {
            roleTokenizer = new StringTokenizer(value, valueDelimiter);
            // read direct roles
            currentRole = null;
            while (roleTokenizer.hasMoreTokens()) {
                currentRole = roleTokenizer.nextToken().trim();
                nsBag.addElement(currentRole, null, null);
                directRoles.add(currentRole);
            }
        }
        // read group roles
        String[] groups = groupBag.getGroupNames();
        for (int i = 0; i < groups.length; i++) {
            key = groups[i] + "." + roleGroupAttribute;
            value =  userData.getProperty(key);
            if (value != null) {
                roleTokenizer = new StringTokenizer(value, valueDelimiter);
                while (roleTokenizer.hasMoreTokens()) {
                    currentRole = roleTokenizer.nextToken().trim();
                    nsBag.addElement(currentRole, null, null);
                }
            }
        }
    }

    /**
     * Finds every principal whose roles list names this role, ignoring case. A principal without a
     * members key counts as a user and goes into both user collections; one with a members key is
     * a direct group, and its members are walked recursively into the all-users and all-groups
     * collections.
     */
    private void readRolesContextForRole(IRoleEx role) throws UserManagementException {
        Collection directUsers = role.getDirectUsersCollection();
        Collection directGroups = role.getDirectGroupsCollection();
        Collection allUsers = role.getAllUsersCollection();
        Collection allGroups = role.getAllGroupsCollection();

        String currentKey=null;

        String roleAttribute = (String) roleAttributeMap.get(ROLES);
        String roleGroupAttribute = (String) groupAttributeMap.get(ROLES);

        Enumeration keys = userData.propertyNames();
        while(keys.hasMoreElements()) {
            currentKey = (String)keys.nextElement();
            // The test is a substring match, so any key that contains .roles anywhere is read as a
            // role list.
            if((currentKey.indexOf("." + roleAttribute)!=-1)) {
                StringTokenizer roleTokenizer = new StringTokenizer(userData.getProperty(currentKey),
                                                                    valueDelimiter);
                while (roleTokenizer.hasMoreTokens()) {
                    String currentRole = roleTokenizer.nextToken().trim();
                    if (currentRole.equalsIgnoreCase(role.getId())) {
                        String currentPrincipal = currentKey.substring(0,
                                                                       currentKey.indexOf("."));
                        // The principal is taken from the key before currentKey is replaced with
                        // the members key; the tokenizer was built earlier, so it keeps reading
                        // the original role list.
                        currentKey = currentPrincipal + "."
                                                         + memberAttribute;
                        if (userData.getProperty(currentKey)
                            == null) {
                            directUsers.add(currentPrincipal);
                            allUsers.add(currentPrincipal);
                        } else {
                            directGroups.add(currentPrincipal);
                            allGroups.add(currentPrincipal);
                            readUserGroupMembers(allUsers, allGroups,   currentPrincipal, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Role names are collected in lower case from every roles list. A search id containing "*"
     * matches by the prefix before its first star, so "Ad*" matches admin and "a*z" behaves like
     * "a*"; without a star the comparison is exact but ignores case. A null id becomes "*" and
     * matches all roles.
     */
    private Collection searchRolesContext(String roleID, WPDataBag resultBag) throws UserManagementException {

        HashSet foundRoles=new HashSet();

        String currentKey=null;

        String roleAttribute = (String) roleAttributeMap.get(ROLES);
        String roleGroupAttribute = (String) groupAttributeMap.get(ROLES);

        Enumeration keys = userData.propertyNames();
        while(keys.hasMoreElements()) {
            currentKey = (String)keys.nextElement();
            if((currentKey.indexOf("." + roleAttribute)!=-1)) {
                StringTokenizer roleTokenizer = new StringTokenizer(userData.getProperty(currentKey),
                                                                    valueDelimiter);
                while (roleTokenizer.hasMoreTokens()) {
                    String currentRole = roleTokenizer.nextToken().trim().toLowerCase();
                    if(roleID==null)
                        roleID="*";
                    String searchID = roleID.toLowerCase();
                    if(searchID.indexOf("*")!=-1) {
                        int wildcardIndex=searchID.indexOf("*");
                        searchID = searchID.substring(0,wildcardIndex);
                        if(currentRole.startsWith(searchID)) {
                          foundRoles.add(currentRole);
                          if(resultBag!=null) {
                             resultBag.addElement(currentRole, null, null);
                          }
                        }
                    } else {
                        if (currentRole.equalsIgnoreCase(roleID)) {
                            foundRoles.add(currentRole);
                        }

                    }
                }
            }
        }
        return foundRoles;
    }

    /**
     * returns the attributes of a directory entry by a given Distinguished Name (dn). This is not
     * done by reading the entry from the directory service. It is rather done by filtering the
     * entries with this primary key which looks like uid.o=xyz If no associations are stored for a
     * group, then the method returns null. This way a group could be marked as non-existing.
     * Otherwise a collection of attribute name and attribute value is returned.
     *
     * @param dn String The Distinguished Name of a group
     * @param type int The type (user/group)
     * @return HashMap The found attributes as name/value pairs
     */
    private HashMap getAttributes(String dn, int type) {

        // Keys in the returned map are the text after the principal's first dot, so
        // jdoe.application.sap.uid gives application.sap.uid. For USER the result is never null,
        // only possibly empty.
        HashMap returnMap = new HashMap();

        // main part of the dn (uid)
        String objectClass = dn.substring(0, dn.indexOf("."));

        // check if group exists
        String membersKey = objectClass + "." + MEMBERS;
        if (userData.getProperty(membersKey) == null && type == GROUP) {
            return null;
        }


        Enumeration keys = userData.propertyNames();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(objectClass + ".")) {
                // and look for attributes
                String attribute = key.substring(key.indexOf(".") + 1);
                String value = userData.getProperty(objectClass + "." + attribute);
                returnMap.put(attribute, value);
            }
        }
        return returnMap;

    }

    /**
     * gets an attribute of a principal indicated by logicalAttribute. If attributeMap is given then
     * the logical attribute is mapped to a physical attribute. If attributeMap is null or the the
     * attribute has no mapping in attributeMap then it is assumed that logicalAttribute is a
     * physical attribute.
     */
    private String getAttribute(String dn, String logicalAttribute,
                                Map attributeMap) {
        // check parameters
        if ((dn == null)
            || (logicalAttribute == null)) {
            return null;
        } // else
        //** get object class of distinguished name
        String objectClass = dn.substring(0, dn.indexOf("."));
        String physicalAttribute = logicalAttribute; // if attributeMap is null physicalAttribute
        // remains the same

        if (attributeMap != null) {
            // if logical attribute is not available in attributeMap it is assumed that either the
            // attributeMap was not set or it is a physical attribute
            physicalAttribute = (String) attributeMap.get(logicalAttribute);
            if (physicalAttribute == null) {
                physicalAttribute = logicalAttribute;
            }
        }
        // Example: dn "jdoe.uid", logical "password" mapped to pwd gives the key jdoe.pwd; without
        // a mapping the key would be jdoe.password.
        String key = objectClass + "." + physicalAttribute;
        String value = userData.getProperty(key);
        if (value != null) {
            return value;
        }


        return null;
    }

    /**
     * The user exists when a mapped id attribute is present, and the password must match the
     * stored value exactly, case included. A null login gives a null dn, so both lookups return
     * null and the result is false.
     */
    public boolean checkCredentials(String login, String password) {

        boolean result = false;
        String foundId = null;
        String foundPassword = null;

        // **read object attribute by using the attributeMap if defined
        String dn = buildDN(login, primaryKey);


        foundId = getAttribute(dn, "id", attributeMap);
        if (foundId == null) {
            logger.log("ADAPTER: " + name + " user " + login + " not found",
                    Logger.MSG_ERR);
        } else {
            foundPassword = getAttribute(dn, "password", attributeMap);
            if (foundPassword == null) {
                logger.log("ADAPTER: " + name + " user " + login +
                        " password attribute not found",
                        Logger.MSG_ERR);
            }

            if (foundPassword != null && password.compareTo(foundPassword) == 0) {
                result = true;
            } else {
                logger.log("ADAPTER: " + name + " password for user " +
                        login + " invalid",
                        Logger.MSG_ERR);
            }
        }

        if (!result) {
            logger.log("ADAPTER: " + name + " user " + login +
                    " could NOT be authenticated", Logger.MSG_ERR);
        } else {
            logger.log("ADAPTER: " + name + " user " + login +
                    " authenticated", Logger.MSG_INFO);
        }

        return result;
    }

    /**
     * Counts, per principal of the requested type, how many criteria its entries satisfy, then
     * keeps those matching all criteria when the operation type is 0 (AND) or any criterion
     * otherwise (OR). Requested returning attributes are copied into the result bag under their
     * logical names.
     */
    private Collection searchAttributeContext(WPDataBag nsSearchBag, WPDataBag resultBag,
                                          String[] returningAttributes, int searchOperationType, int type) {
        String dn = null;
        String primaryKey = null;
        HashMap foundUserMap = new HashMap();
        //  here we will put for every found Element how many elements
        // have been found where each counts

        String[] attributeArray = null;

        // make sure the id attribute is mapped to itself
        attributeMap.put("id", "id");
        if (nsSearchBag == null) {
            nsSearchBag = new WPDataBag();
        }

        // if no search criteria are given search for all entries
        attributeArray = nsSearchBag.getElementNames(ns_default);
        // With no criteria at all the search becomes id=*, which matches every principal that has
        // an id key.
        if (attributeArray == null) {
            String[] values = {
                              "*"};

            nsSearchBag.addElement(ns_default, "id", values);
        }

        // now look for criteria for displayid and exchange them for criteria for id
        String[] searchDisplayIDs = nsSearchBag.getElement(ns_default, "displayid");
        // A displayid criterion is replaced by an id criterion with its first value, so display
        // ids are searched as ids.
        if (searchDisplayIDs != null) {
            String searchDisplayID = searchDisplayIDs[0];
            String[] values = {
                              searchDisplayID};

            nsSearchBag.addElement(ns_default, "id",
                                   values);
            nsSearchBag.removeElement(ns_default, "displayid");
        }
        // now determine what attributes where used for search criteria
        attributeArray = nsSearchBag.getElementNames(ns_default);

        String[] physicalReturningAttributes = null;

        // The physical list is built in the same order as returningAttributes, so index i later
        // links each physical key back to the requested logical name.
        if ((returningAttributes != null) && (attributeMap != null)) {

            ArrayList physicalReturningAttributesList = new ArrayList(returningAttributes.length);
            for (int i = 0; i < returningAttributes.length; i++) {
                // if displayid is not used as returning the physical dn will be returned to avoid
                // an empty NS ID field
                String physicaReturningAttribute = null;
                if (returningAttributes[i].equalsIgnoreCase("displayid") ||
                    returningAttributes[i].equalsIgnoreCase("displayname")) {
                    // displayid is not mapped anyway so we take the physical attribute
                    // as returning attribute and we take the primarykey in this case.
                    physicaReturningAttribute = this.primaryKey;
                } else if ((physicaReturningAttribute = (String)attributeMap.get(returningAttributes[i]))==null) {
                    physicaReturningAttribute = returningAttributes[i];
                }
                physicalReturningAttributesList.add(physicaReturningAttribute);
            }
            physicalReturningAttributes = (String[])physicalReturningAttributesList.toArray(new String[0]);
        }

        String currentUser = null;
        String currentSearchAttribute = null;
        String currentKey = null;
        String searchValue = null;
        String value = null;
        int attributeIndex = 0;
        for (attributeIndex = 0; attributeIndex <
                                 attributeArray.length; attributeIndex++) {
            // A criterion without a mapping gives a null suffix, and the key test then looks for
            // keys ending in ".null".
            currentSearchAttribute = (String) attributeMap.get(attributeArray[attributeIndex]);
            Enumeration userDataEnum = userData.keys();
            while (userDataEnum.hasMoreElements()) {
               currentKey = (String) userDataEnum.nextElement();
               // we do not want to search for subelements of the roles group, only direct entries so we have to check
               // if there is only one dot in the order as we have a real attribute then.
               if ((currentKey.endsWith("." + currentSearchAttribute))&&(currentKey.lastIndexOf(".")==currentKey.indexOf("."))) {
                 // first get search criteria
                 searchValue = nsSearchBag.getElement(ns_default,
                                                      attributeArray[
                                                      attributeIndex])[0];
                 value = userData.getProperty(currentKey);
                 // Only the first value of each criterion is matched; further values are ignored.
                 if (evaluateSearchValue(value, searchValue)) {
                        // see if a group or a user had to be searched
                        currentUser = currentKey.substring(0,
                                                           currentKey.indexOf("."));
                        // Users are principals without an isGroup key and groups those with one; a
                        // principal of the other type is not counted.
                        if (((type == USER) && (userData.getProperty(currentUser + ".isGroup") == null)) ||
                            ((type == GROUP) && (userData.getProperty(currentUser + ".isGroup") != null))){
                                // Each principal has at most one key per attribute, so its count
                                // equals the number of criteria it met.
                                if (!foundUserMap.containsKey(currentUser)) {
                                    Integer currentCount = new Integer(1);
                                    foundUserMap.put(currentUser, currentCount);
                                }
                                else {
                                    int counter = ((Integer) foundUserMap.
                                            get(currentUser)).intValue();
                                    counter++;
                                    Integer newCount = new Integer(counter);
                                    foundUserMap.put(currentUser, newCount);
                                }
                        }
                    }
               }
            }
        }
        // finished searching the entries. check for each user if the number of found attributes
        // is equal to the number of totally required for AND and greater than zero for OR.
        Set foundUserAllAttributes = null;
        // Example: criteria mail and sn; jdoe matches both, count 2 equals 2 and is kept; asmith
        // matches only sn, count 1, and is kept only for OR.
        if (searchOperationType == 0) {
            Set foundUserSet = foundUserMap.keySet();
            Iterator itFoundUserSet = foundUserSet.iterator();

            foundUserAllAttributes = new HashSet();
            while (itFoundUserSet.hasNext()) {
                currentUser = (String) itFoundUserSet.next();
                if (((Integer) foundUserMap.get(currentUser)).intValue() ==
                    attributeArray.length)
                    foundUserAllAttributes.add(currentUser);
            }
        } else {
            // The key set of the count map serves directly as the result for OR.
            foundUserAllAttributes = foundUserMap.keySet();
        }

        // now get the returning attributes
        if ((attributeMap != null) && (physicalReturningAttributes != null)) {
            // now fill returning
            Iterator itFoundUserAllAttributes = foundUserAllAttributes.iterator();
            while (itFoundUserAllAttributes.hasNext()) {
               currentUser = (String) itFoundUserAllAttributes.next();

               for (int i = 0; i < physicalReturningAttributes.length; i++) {
                   // Skips requested names that resolved to no physical key, as happens when the
                   // primary key is null for display attributes.
                   if(physicalReturningAttributes[i]==null)
                       continue;
                   currentKey = currentUser + "." + physicalReturningAttributes[i];
                   value = userData.getProperty(currentKey);
                   if (value != null) {
                        StringTokenizer valueTokenizer = new StringTokenizer(value.trim(), valueDelimiter);
                        // only add attribute if it has at least one value
                        int valueCount = valueTokenizer.countTokens();
                        if (valueCount > 0) {
                           String[] valueArray = new String[valueTokenizer.countTokens()];
                           int valueIndex = 0;
                           while (valueTokenizer.hasMoreTokens()) {
                                 valueArray[valueIndex++] = valueTokenizer.nextToken().trim();
                           }
                           // Values are split and trimmed as in readContext; a value with no
                           // tokens adds nothing to the result bag.
                           resultBag.addElement(currentUser,
                                              returningAttributes[i],
                                              valueArray);
                        }
                    }
                }
            }
            return foundUserAllAttributes;
        } else {
            return foundUserAllAttributes;
        }

    }

    /**
     * Resolves the configured root through the portal parameters; used when the root as given
     * cannot be opened and as the base for the per-principal file when realFilename is null.
     */
    public String getFilePath() {
        return Parameters.getCompletePath(filename);

    }

    /**
     * Splits the group's members list. A member with neither a members nor an isGroup key is a
     * user, anything else is a group, and groups are walked further when indirect children are
     * wanted. Example: admins.members=jdoe,ops and ops.members=asmith give, directly, users {jdoe}
     * and groups {ops}, and with indirect children, users {jdoe, asmith} and groups {ops}.
     */
    private void readUserGroupMembers(Collection usersCollection, Collection groupsCollection, String groupID, boolean includeIndirectChildGroups) {

        String currentMember = null;
        String dn = null;

        // read members of groups for counting and  for determing if an entry is a group, a user is by defaul
        dn = buildDN(groupID, primaryKey);
        String allMembers = getAttribute(dn, MEMBERS, groupAttributeMap);
        if (allMembers != null) {
            for (StringTokenizer memberTokenizer = new StringTokenizer(allMembers,
                    valueDelimiter); memberTokenizer.hasMoreTokens(); ) {
                currentMember = memberTokenizer.nextToken().trim();
                // if the member has no own members assigned and is not marked as group it is treated as a user
                if ((userData.getProperty(currentMember + "." + MEMBERS) == null) &&
                    (userData.getProperty(currentMember + "." + ISGROUP) == null)) {
                    usersCollection.add(currentMember);
                } // has own members or is marked as a group
                else {
                    groupsCollection.add(currentMember);
                    // read members of member level by level
                    if(includeIndirectChildGroups) {
                       readUserGroupMembers(usersCollection, groupsCollection, currentMember, true);
                    }
                }
            }
        }
    }

	/**
	 * Splits a value such as client=100:lang=EN into pairs on ":" and each pair at its first "=",
	 * storing each part as a separate attribute in the namespace. A value that itself contains ":"
	 * is split there too. A pair without "=" makes indexOf return -1, substring throws, and that
	 * pair is logged and skipped while the loop goes on.
	 */
	private void resolveAdditionalLogondata(WPDataBag bag, String namespace, String key, String value) {
		if (value == null) return;
		StringTokenizer valueTokenizer = new StringTokenizer(value, ADDITIONALLOGONDATA_DELIMITER);
		while (valueTokenizer.hasMoreTokens()) {
			String currentPair = valueTokenizer.nextToken().trim();
			try {
				String currentKey = currentPair.substring(0, currentPair.indexOf("="));
				String currentValue = currentPair.substring(currentPair.indexOf("=")+1);
				bag.addElement(namespace, currentKey, new String[] {currentValue});
				logger.log("setting usermapping for nameSpace:"+ namespace + " attribute:" + currentKey + " value:" + currentValue,
					 Logger.MSG_INFO, "resolveAdditionalLogonData");
			}
			 catch (StringIndexOutOfBoundsException e) {
				 logger.log("Incompatible data format in additionallogondata attribute " + currentPair + " could not be resolved ",
					 Logger.MSG_ERR, "resolveAdditionalLogonData");
			 }
		}
	}

  /**
   * Each group name in the bag is an application namespace. The name is first added to the
   * principal's application list. Then each mapped element is stored as
   * pk.application.app.physical with its first value, while unmapped elements are joined as
   * name=value pairs with ":" into one additionallogondata entry. Example: elements user=jd and
   * client=100, with only user mapped to uid, give jdoe.application.sap.uid=jd and
   * jdoe.application.sap.additionallogondata=client=100.
   */
  private void updateUserMappingContext(WPDataBag modBag, String pkValue) {
    String[] groups = modBag.getGroupNames();
    for(int groupIdx = 0; groupIdx < groups.length; groupIdx++) {
      String appsKey = pkValue + ".application." + primaryKey;
      String apps = userData.getProperty(appsKey);
      if(apps==null||"".equals(apps)) {
        userData.setProperty(appsKey, groups[groupIdx]);
      } else if(apps.indexOf(groups[groupIdx].trim())==-1) {
        userData.setProperty(appsKey, apps + "," + groups[groupIdx]);
      }
      logger.log(appsKey + " set to " + userData.getProperty(appsKey), Logger.MSG_DEBUG, "updateUserMappingContext");
      String keyPrefix = pkValue + ".application." + groups[groupIdx] + ".";
      StringBuffer additionalLogonSb = new StringBuffer();
      String[] elements = modBag.getElementNames(groups[groupIdx]);
      for(int elIdx = 0; elIdx < elements.length; elIdx++) {
          String elementName = elements[elIdx];
          String[] values = modBag.getElement(groups[groupIdx], elementName);
          if(attributeMap.containsKey(elementName)) {
            userData.setProperty(keyPrefix + (String)attributeMap.get(elementName), values[0]);
            logger.log("Updating element: " + groups[groupIdx] + ((String) attributeMap.get(elementName)) + " = " + values[0], Logger.MSG_DEBUG, "updateUserMappingContext");
          } else {
            additionalLogonSb.append(elementName).append("=").append(values[0]).append(ADDITIONALLOGONDATA_DELIMITER);
          }
      }
      String addKey = (String)attributeMap.get(ADDITIONALLOGONDATA);
      // The pairs go under the mapped name if one exists, otherwise under the literal
      // additionallogondata.
      if(addKey==null) addKey = ADDITIONALLOGONDATA;
      if(additionalLogonSb.length() > 0) {
        // Removes the trailing pair separator left by the loop above.
        additionalLogonSb.deleteCharAt(additionalLogonSb.length() - 1);
        userData.setProperty(keyPrefix + addKey, additionalLogonSb.toString());
        logger.log("Updating element: " + keyPrefix + addKey + " = " + additionalLogonSb.toString(), Logger.MSG_DEBUG, "updateUserMappingContext");
      } else {
        // With no unmapped elements the entry is set to an empty string, which clears pairs stored
        // earlier.
        userData.setProperty(keyPrefix + addKey, "");
        logger.log("Updating element: " + keyPrefix + addKey + " = " , Logger.MSG_DEBUG, "updateUserMappingContext");
      }
    }
  }

  /**
   * Writes to the directory of the main file plus the id and .txt, e.g. /data/users.txt and jdoe
   * give /data/jdoe.txt; a path without a separator leaves just jdoe.txt. Opening with
   * FileOutputStream truncates the file, so each call replaces the file's whole content. Only
   * attributes that have no mapping are written here, since mapped ones go into the main file.
   * Failures are logged and not thrown, so updateUser continues.
   */
  private void writeUserDataBag(String dataBagName, WPDataBag dataBag, String pkValue) {
    String[] tuple = null;

    PrintWriter out = null;
    String userDataFileName=null;
    try {
        logger.log("Trying to save data", Logger.MSG_INFO,
                        "writeUserDataBag");
        if(realFilename!=null) {
          // we try to construct a new file name by using the same path from original file and adding the new file name
          // so that we get a new file for the user.
          userDataFileName=realFilename.substring(0,realFilename.lastIndexOf(SLASH)+1) + pkValue + SUFFIX;
        }
        else {
          userDataFileName=getFilePath();
          if (userDataFileName != null) {
            userDataFileName = userDataFileName.substring(0,
              userDataFileName.lastIndexOf(SLASH) + 1) + pkValue + SUFFIX;
          }

        }
        System.out.println("Trying to write to : " + userDataFileName);
        out = new PrintWriter(new FileOutputStream(userDataFileName));

        String[] tripleElements = dataBag.getGroupNames();
        for (int i = 0; i < tripleElements.length; i++) {
          tuple = dataBag.getElementNames(tripleElements[i]);
          for (int j = 0; j < tuple.length; j++) {
            String attributeName = tuple[j];
            String[] values = dataBag.getElement(tripleElements[i], tuple[j]);
            if (!attributeMap.containsKey(attributeName)) {
            // Line format read back by readUserDefinedValues: jdoe.namespace.(#ns#).attr=v1,v2.
            StringBuffer buf=new StringBuffer()
              .append(pkValue).append(".")
              .append(dataBagName).append(".")
              .append(STARTMARK).append(tripleElements[i]).append(ENDMARK).append(".")
                .append(tuple[j]).append("=");
            for (int k = 0; k < values.length; k++) {
              buf.append(values[k]);
              buf.append(valueDelimiter);
            }
            // Removes the trailing delimiter appended after the last value.
            buf.deleteCharAt(buf.length()-1);
            out.println(buf.toString());
          }
        }
      }
      out.flush();
      out.close();
    } catch (FileNotFoundException fnf) {
        logger.log("FileNotFoundException" + " for user data " + userDataFileName, Logger.MSG_ERR, "writeUserDataBag");
    } catch (Exception ex) {
        logger.log("Catched exception while trying to save user data: " + dataBagName + dataBag.toString() + pkValue + ex.toString(), Logger.MSG_ERR, "writeUserDataBag");
    }
  }

  /**
   * Derives the same per-principal path as writeUserDataBag and, if the file is readable, parses
   * each line into the bag. Example: jdoe.namespace.(#crm#).phone=1,2 gives namespace crm,
   * attribute phone, values [1, 2]. A missing or unreadable file is only logged.
   */
  private void readUserDefinedValues(String dataBagName, WPDataBag dataBag, String pkValue) {
    String userDataFileName = null;
    String line=null;
    String namespace = null;
    String currentKey = null;
    String currentValue = null;
    int lineNo = 0;
    Vector vec = new Vector();
    try {
        logger.log("Trying to read data", Logger.MSG_INFO,
                        "readUserDefinedValues");
        if (realFilename != null) {
            // we try to construct a new file name by using the same path from original file and adding the new file name
            // so that we get a new file for the user.
            logger.log(" realFilename is : \"" + realFilename + "\" ",
                       Logger.MSG_INFO, "readUserDefinedValues");
            userDataFileName = realFilename.substring(0,
                    realFilename.lastIndexOf(SLASH) + 1) + pkValue + SUFFIX;
          }
          else {
            userDataFileName=getFilePath();
            if (userDataFileName != null) {
                logger.log(" userDataFileName path is : \"" + userDataFileName +
                       "\" ", Logger.MSG_INFO, "readUserDefinedValues");
                userDataFileName = userDataFileName.substring(0,
                        userDataFileName.lastIndexOf(SLASH) + 1) + pkValue +
                                   SUFFIX;
            }
          }
          logger.log("Trying to read from : \"" +
                         (userDataFileName != null ? userDataFileName : "NULL") + "\"", Logger.MSG_INFO,
                         "readUserDefinedValues");

          // A null file name makes the File constructor throw NullPointerException, which the
          // generic catch below logs.
          File myFile = new File(userDataFileName);
          if(myFile.exists() && myFile.canRead()) {
            BufferedReader in = new BufferedReader(new FileReader(userDataFileName));
            try {
            while((line = in.readLine()) != null) {
              lineNo = lineNo + 1;
              int index = line.indexOf(ENDMARK);
              namespace = line.substring(line.indexOf(STARTMARK) + STARTMARK.length(), index);
              // Adding 1 skips the dot after the end mark, so the key runs from there to the first
              // "=".
              currentKey = line.substring(index + ENDMARK.length() + 1, line.indexOf("="));
              StringTokenizer valueTokenizer = new StringTokenizer(line.substring(line.indexOf("=") + 1), valueDelimiter);
              // The vector is reused per line; toArray copies its contents, so earlier bag entries
              // are not changed by later lines.
              vec.clear();
              while (valueTokenizer.hasMoreTokens()) {
                currentValue = valueTokenizer.nextToken().trim();
                vec.addElement(currentValue);
                logger.log("NameSpace:"+ namespace +  " attribute: \"" + currentKey + "\" value: \"" + currentValue + "\" ",
                 Logger.MSG_INFO, "readUserDefinedValues");
              }
              dataBag.addElement(namespace, currentKey, (String[])vec.toArray(new String[vec.size()]));
            }
            } finally {
              // A malformed line throws StringIndexOutOfBoundsException out of the loop; the
              // reader is closed here first and the lines after it are not read.
              in.close();
            }
          }
          else {
            logger.log("Datafile : " + userDataFileName + " cannot be accessed. "
                      , Logger.MSG_INFO, "readUserDefinedValues");
          }
    } catch (StringIndexOutOfBoundsException e) {
      logger.log("Incompatible data format in " + userDataFileName  + " line: " + lineNo + "namespace: " + namespace + " Key: " + currentKey + " value: " + currentValue + " could not be resolved "
                 , Logger.MSG_ERR, "readUserDefinedValues");
    } catch (Exception ex) {
        logger.log("Catched exception while trying to read user data: " + userDataFileName  + " reading line " + lineNo + ": " + line + ex.toString(), Logger.MSG_ERR, "readUserDefinedValues");
    }
  }

  /**
   * Writes every key as key=value in case-insensitive sorted order to the file opened in init.
   * PrintWriter does not throw on write errors, so checkError is what turns a failed write into an
   * exception, which is rethrown as UserManagementException after logging.
   */
  private void saveUserData() throws UserManagementException {
     logger.log("Saving user data to file " + realFilename, Logger.MSG_INFO,
                 "saveUserData");
    FileOutputStream os = null;
    try {
      // A new set is filled before the file is opened, so the write goes through this sorted copy
      // of the keys, not through userData itself.
      SortedSet sortedKeys = new TreeSet(String.CASE_INSENSITIVE_ORDER);
      sortedKeys.addAll(userData.keySet());
      os = new FileOutputStream(realFilename);
      PrintWriter pWriter = new PrintWriter(os);
      for(Iterator it = sortedKeys.iterator(); it.hasNext();) {
        String key = (String)it.next();
        pWriter.println(key + "=" + userData.getProperty(key));
      }
      pWriter.flush();
      if (pWriter.checkError()) {
        throw new IOException("error writing user data file " + realFilename);
      }
      os.close();
    } catch (Exception ex) {
      logger.log("Catched exception while trying to save user data: " + ex, Logger.MSG_ERR, "saveUserData");
      throw new UserManagementException("Could not save user data: " + ex);
    } finally {
      // Also closes the stream when an exception occurred; after the normal close, a second close
      // has no effect.
      if (os != null) {
        try {
          os.close();
        } catch (IOException e) {
          // already reported or nothing more to do
        }
      }
    }
  }

    /**
     * evaluates if the value of an attribute is valid against a given search pattern. This method
     * uses indexOf on the search value to look for a "*" to make a wildcard evaluation. So we can
     * compare if a part of a string has some wildcard characters. Then we only look for the part
     * till the wildcard then on partial or complete
     *
     * @param attributeValue String The value of an entry attribute
     * @param searchValue String The search value to test the attribute value against
     * @return boolean true if the attribute value matches the search value, false otherwise
     */
    private boolean evaluateSearchValue(String attributeValue,
                                        String searchValue) {

        // if only the wildcard remains evaluation can be short cut
        if (searchValue.equalsIgnoreCase("*")) {
            return true;
        }
        // check to see if the search string contains a wildcard
        if (searchValue.indexOf("*") != -1) {
            // Only the text before the first star counts, e.g. "Sm*" matches "smith" ignoring
            // case; the stored value is not trimmed here, so " smith" does not match.
            String valueBeforeWildcard = searchValue.substring(0,
                    searchValue.indexOf("*"));
            if (attributeValue.toLowerCase().startsWith(valueBeforeWildcard.
                    toLowerCase())) {
                return true;
            }
        } // no wildcard so test for equality
        else if (attributeValue.trim().equalsIgnoreCase(searchValue)) {
            return true;
        }
        return false;
    }

    /**
     * Runs the attribute search first, then keeps only principals that pass the group filters.
     * Ancestors and direct parents are found with readGroupContext. Example: a group bag naming
     * staff and a direct parent ops keep a user only if staff is among all its groups and ops
     * among its direct ones. A null search object returns every principal of the type with AND
     * semantics.
     */
    private Collection searchContext(ISearchUMPrincipalEx searchUser, int type) throws UserManagementException {
        Collection foundUsersFromAttributes = null;
        String[] foundGroups = null;
        Set foundUsers = new HashSet();

        //search by attributes first
        if(searchUser!=null) {
            foundUsersFromAttributes = searchAttributeContext(searchUser.getNameSpaceDataBag(),
                                                        searchUser.getResultDataBag(),
                                                        searchUser.getReturningAttributes(),
                                                        searchUser.getSearchMethod(),
                                                        type);
            Iterator itFoundUsersFromAttributes = foundUsersFromAttributes.iterator();
            WPDataBag groupBag = searchUser.getGroupDataBag();
            String[] allGroupsToSearch = groupBag.getGroupNames();
            String groupToSearch = null;
            String directGroupToSearch=null;
            String allGroupToSearch = null;
            // only the first entry of the group data bag is used
            if (allGroupsToSearch.length>0) {
                allGroupToSearch = allGroupsToSearch[0];
            }
            directGroupToSearch = searchUser.getDirectParentGroup();

            if (foundUsersFromAttributes != null) {
                while (itFoundUsersFromAttributes.hasNext()) {
                    // we have a found user from search criteria
                    String currentUser = (String) itFoundUsersFromAttributes.next();
                    Collection foundDirectGroups = readGroupContext(null, currentUser, false);
                    Collection foundAllGroups = readGroupContext(null, currentUser, true);
                    boolean matched = true;
                    // Each filter applies only when set, and both must hold when both are given.
                    if(allGroupToSearch!=null) {
                        if (!foundAllGroups.contains(allGroupToSearch)) {
                            matched = false;
                        }
                    }
                    if(directGroupToSearch!=null) {
                        if (!foundDirectGroups.contains(directGroupToSearch)) {
                            matched = false;
                        }
                    }
                    if (matched) {
                        foundUsers.add(currentUser);
                    }
                }
                return foundUsers;
            } else
                return foundUsersFromAttributes;
        }
        else {
            // we have an empty search object, so return everything found in the attributes
            if(searchUser==null)
                return searchAttributeContext(null, null,null,0,type);
            else
                return searchAttributeContext(null, null,null,searchUser.getSearchMethod(),type);
        }
    }

    /**
     * The role list key is the principal plus the mapped roles suffix. Unassigned roles are
     * removed first, comparing trimmed names case-sensitively; new roles are then appended when
     * not already listed, ignoring case, and never when they equal the default role. Example:
     * stored editor,reader, unassigned {reader}, new {editor, author, portal_user} give editor
     * after the first step and editor,author after the second.
     */
    private void updateRolesContext(WPDataBag rolesDataBag, Collection unassignedRoles, String pkValue) {
      String roleKey = null;
      String roleValue = null;
      String currentAssignedRoles=null;
      String[] roles = rolesDataBag.getGroupNames();
      roleKey = pkValue + "." + (String)attributeMap.get(ROLES);
      roleValue = "";
      if(unassignedRoles!=null) {
        roleValue = "";
        // create the new role string by removing the given roles
        String assignedRoles = userData.getProperty(roleKey);
        if (assignedRoles == null)
            assignedRoles = "";
        StringTokenizer currentAssignedRolesTokenizer = new StringTokenizer(assignedRoles, valueDelimiter);
        while(currentAssignedRolesTokenizer.hasMoreTokens()) {
            String currentRole = currentAssignedRolesTokenizer.nextToken();
            if(!unassignedRoles.contains(currentRole.trim())) {
                roleValue = roleValue + currentRole + valueDelimiter;
            }
        }
        // Cuts the trailing delimiter left by the loop; a list that was emptied stays empty.
        int commaIndex = roleValue.lastIndexOf(valueDelimiter);
        if(commaIndex!=-1) {
            roleValue = roleValue.substring(0,commaIndex);
        }

        userData.setProperty(roleKey,roleValue);
        logger.log("From unassignment " + roleKey + " set to " + userData.getProperty(roleKey), Logger.MSG_DEBUG, "updateRolesContext");
      }
      if (roles.length > 0) {
          roleValue = userData.getProperty(roleKey);
          if (roleValue == null)
            roleValue = "";
          // Adds a delimiter before the first appended role only when the list already has
          // content.
          if (!("".equalsIgnoreCase(roleValue)))
            roleValue = roleValue + valueDelimiter;
          // This reads the list already changed by the removal step, so removed roles can be
          // assigned again in the same call.
          currentAssignedRoles = userData.getProperty(roleKey);
          if (currentAssignedRoles == null)
              currentAssignedRoles = "";
          for (int i = 0; i < roles.length; i++) {
             StringTokenizer currentAssignedRolesTokenizer = new StringTokenizer(currentAssignedRoles, valueDelimiter);
             boolean found = false;
             while (currentAssignedRolesTokenizer.hasMoreTokens()) {
               String currentRole = (String) currentAssignedRolesTokenizer.nextToken();
               if (roles[i].equalsIgnoreCase(currentRole.trim()))
                found = true;
             }
             if (!found) {
                if (!default_role.equalsIgnoreCase(roles[i])) {
                  roleValue = roleValue + roles[i] + valueDelimiter;
                }
             }
          }
          // Cuts the trailing delimiter; if nothing was appended, this removes the separator added
          // after the existing list.
          if(roleValue!=null) {
            int commaIndex = roleValue.lastIndexOf(valueDelimiter);
            if(commaIndex!=-1) {
                roleValue = roleValue.substring(0,commaIndex);
            }
          }
          userData.setProperty(roleKey, roleValue);
          logger.log("From assignment " + roleKey + " set to " + userData.getProperty(roleKey), Logger.MSG_DEBUG, "updateRolesContext");
        }
    }

    /**
     * Each attribute in ns_default is written to its mapped key with all values joined by the
     * delimiter, replacing the old value. Example: email=[a, b] mapped to mail gives
     * jdoe.mail=a,b; an empty value array writes an empty string.
     */
    private void updateAttributeContext(WPDataBag namespaceDataBag, String pkValue) {
        String currentKey = null;
        String[] attributes = namespaceDataBag.getElementNames(ns_default);
        if(attributes!=null) {
          for (int i = 0; i < attributes.length; i++) {
            String attributeValue = "";
            currentKey = pkValue + "." + (String)attributeMap.get(attributes[i]);
            String[] values = namespaceDataBag.getElement(ns_default,
                attributes[i]);
            for (int valueIdx = 0; valueIdx < values.length; valueIdx++) {
                attributeValue = attributeValue + values[valueIdx];
                if (valueIdx < (values.length - 1))
                    attributeValue = attributeValue + valueDelimiter;
            }
            userData.setProperty(currentKey, attributeValue);
            logger.log(currentKey + " set to " + userData.getProperty(currentKey), Logger.MSG_DEBUG, "updateAttributeContext");
          }
        }
    }

    /**
     * Role changes go into userData first; the mapping changes and the full rewrite of the main
     * file then happen under the userData lock, so the one save persists both.
     */
    public void updateGroup(IGroupEx group) throws UserManagementException {
        updateRolesContext(group.getRoleDataBag(), group.getModifiedUnassignedRoles(), group.getId());
        synchronized(userData) {
          updateUserMappingContext(group.getModifiedUserMappingDataBag(), group.getId());
          saveUserData();
        }
    }

    public void updateRole(IRoleEx role) throws UserManagementException {
    }

    public com.torberel.portal.security.usermanagement.IGroupHierarchy getGroupHierarchyObject() {
        return null;
    }

    public void createRole(String roleID) throws UserManagementException {

    }

    public void deleteRole(String roleID) throws UserManagementException {

    }

    public void createUser(String userID, String password, Map attributes) throws UserManagementException {

    }

    /**
     * Valid types are 0 to 2; any other index throws ArrayIndexOutOfBoundsException.
     */
    public boolean isInitialized(int type){
        return dataSourceInitialized[type];

    }

    public void disconnect () {}

    public IDataSource getDataSource(){
        return dataSource;
    }

    public Collection getAllChildUsers(String gid) {
        return null;
    }

    public Collection getDirectChildUsers(String gid) {
        return null;
    }

    public Collection getAllChildGroups(String id) {
        return null;
    }

    public Collection getDirectChildGroups(String id) {
        return null;
    }

    /**
     * Returns the live key set of attributeMap, which also contains id once a search has run, or
     * null when no mapping was configured.
     */
    public java.util.Set getSearchableAttributes(int type){
        Set searchableAttributes = null;
        if(attributeMap!=null) {
            searchableAttributes = attributeMap.keySet();
        }
        return searchableAttributes;
    }


    /**
     * Trims a given name (user name, group name, role name) part from special characters.
     * Per default no special characters are removed
     *
     * @param name String Input name to trim
     * @return String Output name with removed special characters
     */
    public String trimName(String name) {
        return name;
    }

}
