/*
 * Adds a per-request validity check against a cache id, plus a validation key.
 */
package com.torberel.portal.prt.component;

public interface ICacheValidator extends ICachablePortalComponent {
  public boolean isCacheValid(IPortalComponentRequest request, String cacheId);

  public String getValidationKey(IPortalComponentRequest request);

}
