/*
 * Stand-in for the user-management API (com.sap.security.api.umap), which no registry serves: only the members the project calls.
 * User mapping: a principal's logon data for a back-end system.
 */
package com.sap.security.api.umap;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;

public interface IUserMapping {
    IUserMappingData getUserMappingData(ISystemLandscapeObject system, IPrincipal principal);

    IUserMappingData getUserMappingData(String systemId, IPrincipal principal, Object reserved);
}
