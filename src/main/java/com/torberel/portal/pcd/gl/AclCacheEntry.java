package com.torberel.portal.pcd.gl;

/**
 * A cached permission-check result for one principal and permission, valid for a fixed time after
 * it is created.
 */
public class AclCacheEntry
{
  private Object checkedPrincipal;

  private String checkedPermission;

  private boolean allowed;

  private long creationTime;

  private long validityPeriod;

  /**
   * Constructor
   * @param principal Principal of the cache entry
   * @param permission Permission of the cache entry
   * @param result result of the isAllowed method
   * @param validity Validity of the cache entry in milliseconds 
   */
  public AclCacheEntry( Object principal, String permission, boolean result, long validity )
  {
    this.checkedPrincipal = principal;
    this.checkedPermission = permission;
    this.allowed = result;
    this.creationTime = System.currentTimeMillis();
    this.validityPeriod = validity;
  }

  public boolean isAllowed()
  {
    return this.allowed;
  }

  public boolean isValid()
  {
    // Validity is measured from creation in milliseconds; a validity of 0 or less makes the entry
    // invalid immediately.
    return ((System.currentTimeMillis() - this.creationTime) < this.validityPeriod);
    
  }

  /**
   * Method to compare an AclCacheEntry with a given principal and permission
   * @param principal to be compared
   * @param permission to be compared
   * @return true if an AclCacheEntry has the same principal and permission
   */
  public boolean equals(Object principal, String permission)
  {
    // A null principal or permission throws NullPointerException here.
    return principal.equals(this.checkedPrincipal) && permission.equals(this.checkedPermission);
  }

}
