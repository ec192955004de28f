/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A change list of one owner and application type; a user's default change list takes the
 * objects changed without a change list named.
 */
package com.sap.tc.di.cr.crService.api.entities;

import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.entities.parts.AdminInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.di.cr.crService.api.entities.parts.ChangeListInfo;
import com.sap.tc.di.cr.crService.api.states.EChangeListState;
import com.sap.tc.di.cr.crService.api.team.IUser;

public class ChangeList implements IChangeList, IChangeListLink {

    private final IChangeListKey key;
    private final String name;
    private final IUser owner;
    private final ApplicationType applicationType;
    private final boolean isDefault;
    private final ChangeListInfo changeListInfo = new ChangeListInfo();
    private EChangeListState state = EChangeListState.OPEN;
    private AdminInfo adminInfo;

    public ChangeList(IChangeListKey key, String name, IUser owner, ApplicationType applicationType, boolean isDefault, AdminInfo adminInfo) {
        this.key = key;
        this.name = name;
        this.owner = owner;
        this.applicationType = applicationType;
        this.isDefault = isDefault;
        this.adminInfo = adminInfo;
    }

    public IChangeListKey getChangeListKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return name;
    }

    public IUser getIOwner() {
        return owner;
    }

    public ApplicationType getApplicationType() {
        return applicationType;
    }

    public EChangeListState getState() {
        return state;
    }

    public void setState(EChangeListState state) {
        this.state = state;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public IChangeListLink getChangeListLink() {
        return this;
    }

    public ChangeListInfo getChangeListInfo() {
        return changeListInfo;
    }

    public AdminInfo getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(AdminInfo adminInfo) {
        this.adminInfo = adminInfo;
    }

    public String toString() {
        return key + " " + name + " [" + state + "]";
    }
}
