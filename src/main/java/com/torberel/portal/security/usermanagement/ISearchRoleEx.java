package com.torberel.portal.security.usermanagement;

/**
 * Simple marker interface to mark classes that support searching roles
 *
 */
public interface ISearchRoleEx extends ISearchUMPrincipalEx {
}
