/*
 * Logs one administrative change by consulting the shared AdminTraceabilityConfiguration singleton
 * on every call. It builds an AdminTraceData record for AdminTraceability.traceEvent only when
 * tracing is active and the configured category accepts the severity.
 */
package com.torberel.portal.pcd.gl.admin;

import com.sap.tc.logging.Category;
import com.torberel.portal.pcd.gl.internal.IAdminTraceability;

public class AdminTraceabilityImpl implements IAdminTraceability {
    public void logChange(int severity, String id, String operation, String additionalInfo, String appSource, Object principal) {
        AdminTraceabilityConfiguration traceabilityConfiguration = AdminTraceabilityConfiguration.getInstance();
        Category adminTraceabilityCategory = traceabilityConfiguration.getAdminTraceabilityCategory();
        boolean isAdminTraceActive = traceabilityConfiguration.isAdminTraceabilityActive();
        // The active flag is tested first, so the category is not consulted while tracing is off,
        // as after shutdown when it is null.
        if (isAdminTraceActive && adminTraceabilityCategory.beLogged(severity)) {
            AdminTraceData data = new AdminTraceData(operation, principal, id, appSource, additionalInfo, severity);
            AdminTraceability.traceEvent(data);
        }
    }
}
