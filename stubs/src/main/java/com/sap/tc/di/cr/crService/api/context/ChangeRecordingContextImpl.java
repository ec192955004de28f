/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A session of a user; each has its own id.
 */
package com.sap.tc.di.cr.crService.api.context;

import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.di.cr.crService.api.team.IUser;
import java.util.Locale;
import java.util.UUID;

public class ChangeRecordingContextImpl implements IChangeRecordingContext {

    private final IUser user;
    private final Locale locale;
    private final ApplicationType applicationType;
    private final String sessionId = UUID.randomUUID().toString();

    public ChangeRecordingContextImpl(IUser user, Locale locale, ApplicationType applicationType) {
        this.user = user;
        this.locale = locale;
        this.applicationType = applicationType;
    }

    public IUser getSessionIUser() {
        return user;
    }

    public Locale getSessionLocale() {
        return locale;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public String getSessionId() {
        return sessionId;
    }
}
