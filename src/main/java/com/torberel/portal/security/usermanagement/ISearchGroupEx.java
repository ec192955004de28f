package com.torberel.portal.security.usermanagement;

/**
 * Simple marker interface to mark classes that support searching groups
 *
 */
public interface ISearchGroupEx extends ISearchUMPrincipalEx {
}
