/*
 * Stand-in for the user-management API (com.sap.security.api.umap), which no registry serves: only the members the project calls.
 */
package com.sap.security.api.umap;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.UMException;
import java.util.Map;

public interface IUserMappingData {
    String getSystemId();

    IPrincipal getPrincipal();

    void enrich(Map logonData) throws NoLogonDataAvailableException;

    void saveLogonData(Map logonData) throws UMException;
}
