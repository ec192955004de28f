package com.sap.portal.admin.util.pcm;

import com.sap.security.api.IUser;

import java.util.HashMap;

import javax.naming.NamingException;

/**
 * Stand-in for the interface of the portal administration's content model helper service:
 * looks up a content object with an aspect, for a user.
 */
public interface IPcmUtil {
    Object loadObject(String url, String aspect, IUser user, HashMap extraEnvironment, boolean personalize)
        throws NamingException;
}
