/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. When and by whom an entity was last changed.
 */
package com.sap.tc.di.cr.crService.api.entities.parts;

import com.sap.tc.di.cr.crService.api.team.IUser;
import java.util.Date;

public class AdminInfo {

    private final Date lastModifiedAt;
    private final IUser lastModifiedBy;

    public AdminInfo(Date lastModifiedAt, IUser lastModifiedBy) {
        this.lastModifiedAt = lastModifiedAt;
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedAt() {
        return lastModifiedAt;
    }

    public IUser getLastModifiedBy() {
        return lastModifiedBy;
    }
}
