/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A recorded version of an object.
 */
package com.sap.tc.di.cr.crService.api.entities;

import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.entities.parts.AdminInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.GeneralInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.ObjectInfo;

public interface IObjectVersion {

    public IObjectKey getObjectKey();

    public IObjectVersionLink getObjectVersionLink();

    public String getName();

    public void setName(String name);

    public String getType();

    public void setType(String type);

    public GeneralInfo getGeneralInfo();

    public ObjectInfo getObjectInfo();

    public AdminInfo getAdminInfo();
}
