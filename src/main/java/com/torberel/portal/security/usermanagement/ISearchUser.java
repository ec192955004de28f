package com.torberel.portal.security.usermanagement;

/**
 * Search criteria for users.
 */
public interface ISearchUser extends ISearchUMPrincipal {
}
