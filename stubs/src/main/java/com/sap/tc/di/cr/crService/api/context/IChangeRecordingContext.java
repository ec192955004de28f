/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The session a service call runs in: its user, locale and application type.
 */
package com.sap.tc.di.cr.crService.api.context;

import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.di.cr.crService.api.team.IUser;
import java.util.Locale;

public interface IChangeRecordingContext {

    public IUser getSessionIUser();

    public Locale getSessionLocale();

    public ApplicationType getApplicationType();

    public String getSessionId();
}
