/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Gives the service's parts for a session; the service keeps its data in memory.
 */
package com.sap.tc.di.cr.crService.api.access;

import com.sap.tc.di.cr.crService.api.context.IChangeRecordingContext;
import com.sap.tc.di.cr.crService.api.service.IChangelistService;
import com.sap.tc.di.cr.crService.api.service.IObjectAccessService;
import com.sap.tc.di.cr.crService.api.service.ITransportService;

public final class ChangeRecordingServiceAccess {

    private ChangeRecordingServiceAccess() {
    }

    public static IObjectAccessService getObjectAccessService(IChangeRecordingContext context) {
        return new ChangeRecordingService(context);
    }

    public static IChangelistService getChangeListService(IChangeRecordingContext context) {
        return new ChangeRecordingService(context);
    }

    public static ITransportService getTransportService(IChangeRecordingContext context) {
        return new ChangeRecordingService(context);
    }
}
