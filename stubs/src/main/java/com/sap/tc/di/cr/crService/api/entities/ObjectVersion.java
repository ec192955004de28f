/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A recorded version of an object, in the change list it was changed in; the service hands
 * out copies, so a change is kept only when it is saved.
 */
package com.sap.tc.di.cr.crService.api.entities;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.entities.parts.AdminInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.GeneralInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.ObjectInfo;

public class ObjectVersion implements IObjectVersion, IObjectVersionLink {

    private final IObjectKey objectKey;
    private final IChangeListKey changeListKey;
    private String name;
    private String type;
    private final GeneralInfo generalInfo;
    private final ObjectInfo objectInfo;
    private AdminInfo adminInfo;

    public ObjectVersion(IObjectKey objectKey, IChangeListKey changeListKey, String name, String type, GeneralInfo generalInfo, ObjectInfo objectInfo,
            AdminInfo adminInfo) {
        this.objectKey = objectKey;
        this.changeListKey = changeListKey;
        this.name = name;
        this.type = type;
        this.generalInfo = generalInfo;
        this.objectInfo = objectInfo;
        this.adminInfo = adminInfo;
    }

    public ObjectVersion copy() {
        return new ObjectVersion(objectKey, changeListKey, name, type, new GeneralInfo(generalInfo.getState()),
                new ObjectInfo(objectInfo.getObjectVersionId(), objectInfo.getChangeType(), objectInfo.getMasterLanguage(), objectInfo.getChangeOperationKeys()),
                adminInfo);
    }

    public IChangeListKey getChangeListKey() {
        return changeListKey;
    }

    public IObjectKey getObjectKey() {
        return objectKey;
    }

    public IObjectVersionLink getObjectVersionLink() {
        return this;
    }

    public GUID getObjectVersionId() {
        return objectInfo.getObjectVersionId();
    }

    public EChangeType getChangeType() {
        return objectInfo.getChangeType();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public GeneralInfo getGeneralInfo() {
        return generalInfo;
    }

    public ObjectInfo getObjectInfo() {
        return objectInfo;
    }

    public AdminInfo getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(AdminInfo adminInfo) {
        this.adminInfo = adminInfo;
    }

    public String toString() {
        return objectKey + "[" + objectInfo.getChangeType() + ", " + generalInfo.getState() + "]";
    }
}
