/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A change list: the object versions a user changes together.
 */
package com.sap.tc.di.cr.crService.api.entities;

import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.entities.parts.AdminInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.ChangeListInfo;

public interface IChangeList {

    public IChangeListKey getChangeListKey();

    public String getName();

    public IChangeListLink getChangeListLink();

    public ChangeListInfo getChangeListInfo();

    public AdminInfo getAdminInfo();
}
