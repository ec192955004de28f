/*
 * Holds one usermapping entry as three strings: the portal principal id, the system name and the
 * user it maps to on that system. The setters are package-private, so code outside the package can
 * only set values through the three-argument constructor, and the no-argument constructor leaves
 * all three null.
 */
package com.torberel.portal.security.usermanagement;

//This class implements a simple container for a system logon data entry.
public class WPUserMappingEntry implements IUserMappingEntry
{
  private String portalUser = null;
  private String systemName = null;
  private String mappedUser = null;

  public WPUserMappingEntry()
  {
  }

  public WPUserMappingEntry(String newPortalUser, String newSystemName, String newMappedUser) {
  	portalUser = newPortalUser;
    systemName = newSystemName;
    mappedUser = newMappedUser;
  }

  void setPortalUser(String newPortalUser) {
    portalUser = newPortalUser;
  }

  public String getPortalUser() {
    return portalUser;
  }

  void setSystemName(String newSystemName) {
    systemName = newSystemName;
  }

  public String getSystemName() {
    return systemName;
  }

  void setMappedUser(String newMappedUser) {
    mappedUser = newMappedUser;
  }

  public String getMappedUser() {
    return mappedUser;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer(200);

    // A null field prints as "null", so an entry (a, null, b) prints as "Usermapping entry:
    // a|null|b".
    sb.append("Usermapping entry: ").append(portalUser).append("|");
    sb.append(systemName).append("|").append(mappedUser);

    return sb.toString();
  }
}
