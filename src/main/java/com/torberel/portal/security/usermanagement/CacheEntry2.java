/*
 * Cache key and value types for principals, keyed by type and case-insensitive id.
 */
package com.torberel.portal.security.usermanagement;

import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;

class CacheEntry2
{
  public static int USER = 1;
  public static int GROUP = 2;
  public static int ROLE = 3;
  public static int UNDEFINED = -1;

  public static class CacheKey {
    public int type = UNDEFINED;
    public String uid = null;
    /**
     * The hash ignores type and case, which keeps it consistent with equals; a null uid throws
     * here.
     */
    public int hashCode() {
      return  uid.toLowerCase().hashCode();
    }
    public boolean equals(Object o) {
      if (!(o instanceof CacheKey))
        return false;
      CacheKey k = (CacheKey) o;
      return k.uid.equalsIgnoreCase(uid) && (k.type==type);
    }
  }

  public static class CachedItem {
    public IUMPrincipal principal = null;
    /**
     * A synchronized sorted set; TreeSet needs mutually comparable elements. timeStamp records the
     * creation time in milliseconds.
     */
    public Set HashedCredentials = Collections.synchronizedSortedSet(new TreeSet());
    public long timeStamp = System.currentTimeMillis();
  }

}
