/*
 * Keeps an IUserContext per thread in a static ThreadLocal; getUser returns null on a thread that
 * never called setUser.
 */
package com.torberel.portal.prt.service.soap.security;

import com.torberel.portal.prt.session.IUserContext;

public class SOAPUser {

    private static ThreadLocal mm_user = new ThreadLocal();

    public static void setUser(IUserContext userCxt){
        mm_user.set(userCxt);
    }

    public static IUserContext getUser(){
        return (IUserContext) mm_user.get();
    }
}
