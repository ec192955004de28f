package com.torberel.portal.prt.session;

import com.sap.security.api.IUser;

import java.util.Locale;

/**
 * The user of a portal request, as the connection's authenticator hands it over.
 */
public interface IUserContext extends IUser
{
    public String getUserId();

    public String getLogonUid();

    public Locale getLocale();

    public boolean isMemberOfGroup(String uniqueIdOfGroup, boolean recursive);
}
