package com.torberel.portal.security.usermanagement;

/**
 * Finds the principal whose logon data a principal uses for a back-end system.
 */
public interface IUserMappingLookup {
    /**
     * systemId selects the back-end system, and the result is a principal rather than logon data.
     */
    public IUMPrincipal findMapping(IUMPrincipal principal, String systemId);
}
