package com.torberel.portal.prt.session;

import com.sap.security.api.IUser;

/**
 * The user of a portal request, as the connection's authenticator hands it over.
 */
public interface IUserContext extends IUser
{
    /** The user's ID; null for the anonymous user. */
    public String getUserId();

    /**
     * EditProfile labels a null logon ID as "Default User".
     */
    public String getLogonUid();
}
