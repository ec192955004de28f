package com.torberel.portal.security.usermanagement;

/**
 * The repositories (data sources) the user management is configured with.
 */
public interface IRepositories {
}
