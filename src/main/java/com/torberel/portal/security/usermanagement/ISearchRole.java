/*
 * Role search criteria that add a display name, with its getter, to the shared principal criteria.
 */
package com.torberel.portal.security.usermanagement;

/**
 * Search criteria for roles.
 */
public interface ISearchRole extends ISearchUMPrincipal {
    public void setDisplayName(String name);

    public String getDisplayName();
}
