package com.torberel.portal.security.usermanagement;

/**
 * Search criteria for groups.
 */
public interface ISearchGroup extends ISearchUMPrincipal {
}
