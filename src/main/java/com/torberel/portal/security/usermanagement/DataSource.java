/*
 * Holds the connection and schema settings of one named repository, split into three sections:
 * user data (index 0), group data (index 1) and role data (index 2). The constructor sets
 * repository-wide values, and fill then stores the settings of one section and marks that section
 * as present. The per-section getters take the same index, and setInitialized and setError record
 * that section's runtime status. Every index must be 0, 1 or 2, or the array access throws
 * ArrayIndexOutOfBoundsException.
 */
package com.torberel.portal.security.usermanagement;

import java.util.HashMap;
import java.util.Map;

public class DataSource implements IDataSource, IRepository
{
   private static final Logger logger = new Logger(Logger.MSG_WARN, "DataSource");

 
   /**
    * Size of every per-section array below, so each of them is indexed by the same section number
    * from 0 to 2.
    */
   private static final int COUNT_TYPES = 3;
   
   /**
    * Set only to 0 in the shown code and read only by toString, so toString always describes the
    * user section.
    */
   private int type=0;
   
   private String repositoryName = null;
   private long keepAliveTime = 0;
   private String[] root = new String[COUNT_TYPES];
   private String[] server = new String[COUNT_TYPES];
   private String[] port = new String[COUNT_TYPES];
   private String[] servertype = new String[COUNT_TYPES];
   private String[] searchFilter = new String[COUNT_TYPES];
   private String[] primaryKey = new String[COUNT_TYPES];
   private String[] supplementaryprimarykey=new String[COUNT_TYPES];
   private String[] hierarchy = new String[COUNT_TYPES];
   private boolean[] SSLFlag = new boolean[COUNT_TYPES];
   private String[] SSLFactory = new String[COUNT_TYPES];
   private String[] defaultObjectClass = new String[COUNT_TYPES];
   private String[] defaultNamingAttribute = new String[COUNT_TYPES];
   private String[] relDn = new String[COUNT_TYPES];
   private String[] passwordAttribute = new String[COUNT_TYPES];
   private String[] additionalRequiredAttributes = new String[COUNT_TYPES];
   private String[] authentication = new String[COUNT_TYPES];
   private String[] user = new String[COUNT_TYPES];
   private String[] password = new String[COUNT_TYPES];
   private boolean[] isInitialized = new boolean[COUNT_TYPES];
   private String[] lastError = new String[COUNT_TYPES];
   
   private String[] groupHierarchyClass = new String[COUNT_TYPES];

   // 1 = read/write, 0 = read only, -1 = unknown
   private int[] access = {0, 0, 0};
   private String adapterClass = null;
   private String additionalData = null;

   /**
    * Flags which sections fill has stored. The accessUserData, accessGroupData and accessRoleData
    * methods report these flags for indexes 0, 1 and 2.
    */
   private boolean[] dataSourceType = new boolean[] {false, false, false};
   /**
    * Changed only by setInitialized, together with isInitialized, so checkRepository reflects the
    * last initialization result.
    */
   private boolean _repositoryOK[]= new boolean[]{false, false, false};

   /**
    * Holds the map passed to fill as is, so later changes the caller makes to that map are visible
    * through getAttributeMap.
    */
   private HashMap[] attributeMap = new HashMap[COUNT_TYPES];
   
   /**
    * Per-section settings stay null (access stays 0) until fill is called for that section.
    */
   public DataSource(String repositoryName, long keepAliveTime, String adapterClass, String additionalData)
   {
      this.repositoryName = repositoryName;
      this.adapterClass = adapterClass;
      this.additionalData = additionalData;
      type = 0;
       this.keepAliveTime = keepAliveTime;
   }
   
   /**
    * Overwrites every setting of section type, so a second call for the same index replaces the
    * first one completely, except for access when accessRight is null.
    */
   public void fill(int type, String root, String server, String port, String servertype, String searchFilter,
      String primaryKey, String supplementaryPrimaryKey, String authentication, String user, String password, String accessRight, 
      String hierarchy, HashMap attributeMap, String groupHierarchyClass, boolean SSLFlag, String SSLFactory, 
      String defaultObjectClass, String defaultNamingAttribute, String relDn, String additionalRequiredAttributes, String passwordAttribute)
   {
      this.root[type] = root;
      this.server[type] = server;
      this.port[type] = port;
      this.servertype[type] = servertype;
      this.searchFilter[type] = searchFilter;
      this.primaryKey[type] = primaryKey;
      this.supplementaryprimarykey[type]=supplementaryPrimaryKey;
      this.authentication[type] = authentication;
      this.user[type] = user;
      this.password[type] = password;
      this.hierarchy[type] = hierarchy;
      this.SSLFactory[type] = SSLFactory;
      this.SSLFlag[type] = SSLFlag;
      this.defaultObjectClass[type]=defaultObjectClass;
      this.defaultNamingAttribute[type]=defaultNamingAttribute;
      this.groupHierarchyClass[type] = groupHierarchyClass;
      this.relDn[type] = relDn;
      this.passwordAttribute[type] = passwordAttribute;
      this.additionalRequiredAttributes[type] = additionalRequiredAttributes;
      // A null accessRight leaves access unchanged, which is 0 (read only) unless an earlier fill
      // set it. Matching ignores case, for example "RW" gives 1, "r" gives 0 and "rx" gives -1.
      if(accessRight != null)
      {
         if(accessRight.equalsIgnoreCase("rw") || accessRight.equalsIgnoreCase("wr"))
            access[type] = 1;
         else if(accessRight.equalsIgnoreCase("r"))
            access[type] = 0;
         else
            access[type] = -1;
      }

      this.attributeMap[type] = attributeMap;
      // Marks the section as present, even when every value passed is null.
      this.dataSourceType[type] = true;
   }
   
   public String getName()
   {
      return repositoryName;
   }
   
   public long getKeepAliveTime()
   {
      return keepAliveTime;
   }
   
   public String getLogin(int type)
   {
      return user[type];
   }
   
   public String getPassword(int type)
   {
      return password[type];
   }

   public String getRoot(int type)
   {
      // Unlike the other getters, this one returns an empty string rather than null for an unset
      // root.
      return root[type]!=null?root[type]:"";
   }
   
   public String getServer(int type)
   {
      return server[type];
   }

   public String getAuthentication(int type)
   {
      return authentication[type];
   }
   
   public String getPort(int type)
   {
      return port[type];
   }
   public String getServerType(int type)
   {
      return servertype[type];
   }

   public String getSearchFilter(int type)
   {
      return searchFilter[type];
   }

   public String getPrimaryKey(int type)
   {
      return primaryKey[type];
   }
   
   public String getSupplementaryPrimaryKey(int type)
   {
      return supplementaryprimarykey[type];
   }
   
   public int getAccess(int type)
   {
      return access[type];
   }

   public String getAdapterClass()
   {
      return adapterClass;
   }

   public Map getAttributeMap(int type)
   {
      return attributeMap[type];
   }
   
    public String  getSSLFactory(int type)
    {
        return SSLFactory[type];
    }

  public boolean getSSL(int type)
  {
        return  SSLFlag[type];
  }

   public boolean accessUserData()
   {
      return dataSourceType[0];
   }

   public boolean accessGroupData()
   {
      return dataSourceType[1];
   }

   public boolean accessRoleData()
   {
      return dataSourceType[2];
   }
   
	/**
	 * Returns true only after setInitialized(type, true). It is false for any section that was
	 * never initialized.
	 */
	public boolean checkRepository(int type)
	{
		return _repositoryOK[type];
	}
   
   public String getGroupHierarchyClass(int type)
   {
      return groupHierarchyClass[type];
   }

   public String getDefaultObjectClass(int type)
   {
      return defaultObjectClass[type];
   }
   
   public String getDefaultNamingAttribute(int type)
   {
      return defaultNamingAttribute[type];
   }
   
   public String getPasswordAttribute(int type)
   {
      return passwordAttribute[type];
   }
   
   public String getAdditionalRequiredAttributes(int type)
   {
      return additionalRequiredAttributes[type];
   }

   public String getCreationRelDn(int type)
   {
      return relDn[type];
   }
   
   public boolean isInitialized(int type)
   {
      return isInitialized[type];
   }
   
   public String toString()
   {
      // The array null checks always pass because the arrays are created with the object and never
      // reassigned. A null element is appended as "null", and a set password is shown only as
      // asterisks.
      StringBuffer buf = new StringBuffer()
        .append("\nRepositoryName: ").append(repositoryName != null?repositoryName:"NULL")
        .append("\n\t rootName: ").append(root != null? root[type]:"NULL")
        .append("\n\t servername: ").append(server != null ? server[type]:"NULL")
        .append("\n\t serverport: ").append(port != null ? port[type]:"NULL")
        .append("\n\t searchfilter: ").append(searchFilter != null ? searchFilter[type]:"NULL")
        .append("\n\t primarykey: ").append(primaryKey != null ? primaryKey[type]:"NULL")
        .append("\n\t supplementaryprimarykey: ").append(supplementaryprimarykey != null ? supplementaryprimarykey[type]:"NULL")
        .append("\n\t authentication: ").append(authentication != null ? authentication[type]:"NULL")
        .append("\n\t userName: ").append(user != null ? user[type]:"NULL")
        .append("\n\t password: ").append(password != null && password[type] != null ? "********":"NULL")
        .append("\n\t adapterclass: ").append(adapterClass != null ? adapterClass:"NULL")
        .append("\n\t hierarchy: ").append(hierarchy != null ? hierarchy[type]:"NULL")
        .append("\n\t attributeMap: ").append(attributeMap[type] != null ? attributeMap[type].toString():"NULL");
             
      return buf.toString();
   }
   
   /**
    * Keeps isInitialized and checkRepository in step, because both flags get the same value.
    */
   public void setInitialized(int type, boolean initializationStatus)
   {
      isInitialized[type] = initializationStatus;
      _repositoryOK[type] = initializationStatus;
   }

   /**
    * Only the most recent error of each section is kept, and null clears it.
    */
   public void setError(int type, String error)
   {
      lastError[type] = error;
   }

   public String getError(int type)
   {
      return lastError[type];
   }
    
   /**
    * Only an access value of exactly 0 counts as read only. A value of -1 from an unrecognized
    * right returns false here, just like 1, so an unknown right is not reported as read only.
    */
   public boolean isUserSectionReadOnly(){
      if (access[0] == 0)
        return  true;
      return false;
   }
   /**
    * Same rule as for the user section, applied to the group section at index 1.
    */
   public boolean isGroupSectionReadOnly(){
      if (access[1] == 0)
        return  true;
      return false;
   }
   /**
    * Same rule, applied to the role section at index 2.
    */
   public boolean isRoleSectionReadOnly(){
      if (access[2] == 0)
        return  true;
      return false;
   }    
   
}
