/*
 * Plain holder pairing a user object with a ticket string; it has no synchronization, so shared
 * use needs outside locking.
 */
package com.torberel.portal.security.usermanagement;

/**
 * Cache Entry for User Objects
 */
class CacheEntry
{
    private IUser mUser;
    private String mTicket;


    public IUser getUser()
    {
        return this.mUser;
    }

    public void setUser(IUser user)
    {
        this.mUser = user;
    }


    public String getTicket()
    {
        return this.mTicket;
    }


    public void setTicket(String ticket)
    {
        this.mTicket = ticket;
    }
}
