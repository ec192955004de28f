/*
 * Extends IPortalComponent with two per-request queries: a boolean computed from the current time
 * and a cache-hit time, and a CachingLevel.
 */
package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE ICachablePortalComponent
// ----------------------------------------------------------------------

/**
 * ICachablePortalComponent<br>
 * <br>
 */
public interface ICachablePortalComponent extends IPortalComponent {
    public boolean hasExpired(IPortalComponentRequest request, long currentTime, long cacheHitTime);

    public CachingLevel getCachingLevel(IPortalComponentRequest request);
}
