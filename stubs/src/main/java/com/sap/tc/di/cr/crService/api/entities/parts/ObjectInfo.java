/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. What an object version records: its id, change, master language and
 * the change operations that made it.
 */
package com.sap.tc.di.cr.crService.api.entities.parts;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class ObjectInfo {

    private final GUID objectVersionId;
    private EChangeType changeType;
    private Locale masterLanguage;
    private final Collection<IChangeOperationKey> changeOperationKeys;

    public ObjectInfo(GUID objectVersionId, EChangeType changeType, Locale masterLanguage, Collection<IChangeOperationKey> changeOperationKeys) {
        this.objectVersionId = objectVersionId;
        this.changeType = changeType;
        this.masterLanguage = masterLanguage;
        this.changeOperationKeys = new ArrayList<IChangeOperationKey>(changeOperationKeys);
    }

    public GUID getObjectVersionId() {
        return objectVersionId;
    }

    public EChangeType getChangeType() {
        return changeType;
    }

    public void setChangeType(EChangeType changeType) {
        this.changeType = changeType;
    }

    public Locale getMasterLanguage() {
        return masterLanguage;
    }

    public void setMasterLanguage(Locale masterLanguage) {
        this.masterLanguage = masterLanguage;
    }

    public Collection<IChangeOperationKey> getChangeOperationKeys() {
        return changeOperationKeys;
    }
}
