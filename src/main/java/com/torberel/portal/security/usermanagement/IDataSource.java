/*
 * Describes a directory backend whose connection settings are looked up per principal type:
 * USERTYPE, GROUPTYPE or ROLETYPE. MAXTYPE equals the number of those type indices.
 * HttpUpdateNotificator, for example, uses login, password, SSL flag and factory, server, port,
 * root and server type for one type to build its JNDI environment.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Map;

public interface IDataSource {

  public static final int UNKNOWN = -1;
  public static final int READONLY = 0;
  public static final int READWRITE = 1;
  public static final int USERTYPE = 0;
  public static final int GROUPTYPE = 1;
  public static final int ROLETYPE = 2;
  public static final int MAXTYPE = 3;

  /**
   * HttpUpdateNotificator compares getServerType against this value; with SSL also on, it tries
   * the connect twice.
   */
  public static final String MSADS = "MS-ADS";

  public String getName();

  /**get the time interval in sconds, after that time it's seem that this connection
	*is not used any more so it has to be closed */
	public long getKeepAliveTime();
	
  public String getLogin(int type);

  public String getPassword(int type);

  public String getRoot(int type);

  public String getServer(int type);

  public String getPort(int type);

  public String getSearchFilter(int type);

  public String getPrimaryKey(int type);

  public String getAuthentication(int type);

  public int getAccess(int type);

  public String getAdapterClass();

  public Map getAttributeMap(int type);

  public String getGroupHierarchyClass(int type);

  public String getSSLFactory(int type);

  public boolean getSSL(int type);

  public String getDefaultObjectClass(int type);

  public String getDefaultNamingAttribute(int type);

  public String getCreationRelDn(int type);
  
  public String getPasswordAttribute(int type);
  
  public String getAdditionalRequiredAttributes(int type);

  public void setInitialized(int type, boolean flag);

  public void setError(int type, String msg);

  public boolean isInitialized(int type);

  public String getServerType(int type);
  
  public String getSupplementaryPrimaryKey(int type);
  
}
