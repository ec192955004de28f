package com.torberel.portal.prt.component;

// ----------------------------------------------------------------------
// INTERFACE INonCachablePortalComponent
// ----------------------------------------------------------------------

/**
 * INonCachablePortalComponent<br>
 * <br>
 */
public interface INonCachablePortalComponent {
}
