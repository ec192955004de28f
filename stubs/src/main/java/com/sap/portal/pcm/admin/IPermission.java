package com.sap.portal.pcm.admin;

import com.sap.security.api.IUser;

/**
 * Stand-in for the portal content model's permission aspect of a content object.
 */
public interface IPermission {
    boolean isAllowed(IUser user, String permission);
}
