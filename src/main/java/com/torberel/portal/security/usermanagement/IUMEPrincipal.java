package com.torberel.portal.security.usermanagement;

/**
 * A principal of this API that stands for a principal of the user-management API.
 */
public interface IUMEPrincipal extends IUMPrincipal {
    /**
     * Gives the principal's ID in the user-management API.
     */
    public String getUMEId();

    public boolean isInGroup(String uniqueName);
}
