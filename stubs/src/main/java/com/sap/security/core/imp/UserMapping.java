/*
 * Stand-in for the user-management API's core (com.sap.security.core.imp), which no registry serves: only the members the project calls.
 * User mapping kept in memory: logon data by system and principal.
 */
package com.sap.security.core.imp;

import com.sap.security.api.IPrincipal;
import com.sap.security.api.umap.IUserMapping;
import com.sap.security.api.umap.IUserMappingData;
import com.sap.security.api.umap.NoLogonDataAvailableException;
import com.sap.security.api.umap.system.ISystemLandscapeObject;
import java.util.HashMap;
import java.util.Map;

public class UserMapping implements IUserMapping {
    private final Map<String, Map> logonData = new HashMap<String, Map>();

    public IUserMappingData getUserMappingData(ISystemLandscapeObject system, IPrincipal principal) {
        return getUserMappingData(system.getAlias(), principal, null);
    }

    public IUserMappingData getUserMappingData(final String systemId, final IPrincipal principal, Object reserved) {
        final String key = systemId + "/" + principal.getUniqueID();
        return new IUserMappingData() {
            public String getSystemId() {
                return systemId;
            }

            public IPrincipal getPrincipal() {
                return principal;
            }

            public void enrich(Map data) throws NoLogonDataAvailableException {
                synchronized (logonData) {
                    Map saved = logonData.get(key);
                    if (saved == null) {
                        throw new NoLogonDataAvailableException("No logon data for " + key);
                    }
                    data.putAll(saved);
                }
            }

            public void saveLogonData(Map data) {
                synchronized (logonData) {
                    if (data == null) {
                        logonData.remove(key);
                    } else {
                        logonData.put(key, new HashMap(data));
                    }
                }
            }
        };
    }
}
