/*
 * Declares a check of whether a principal holds a named permission within a category.
 */
package com.torberel.portal.prt.service.permissionservice;

import java.security.Principal;

public interface IPermissionService {
    String KEY = "com.sap.portal.runtime.system.permission.permission";
    boolean checkPermission(String category, Principal pr, String permissionName);
}
