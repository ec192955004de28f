package com.torberel.portal.security.usermanagement;

/**
 * Simple marker interface to mark classes that support searching users
 *
 */
public interface ISearchUserEx extends ISearchUMPrincipalEx {
}
