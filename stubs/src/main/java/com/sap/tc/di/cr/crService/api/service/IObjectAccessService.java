/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Creates, reads, checks out and saves the versions of recorded objects.
 */
package com.sap.tc.di.cr.crService.api.service;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.ISoftwareComponentVersion;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ObjectVersionNotFoundException;
import com.sap.tc.di.cr.crService.api.results.ObjectCheckOutResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionCreationResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionSaveResult;
import java.util.Locale;

public interface IObjectAccessService {

    public ObjectVersionCreationResult createObjectVersion(IObjectKey objectKey, String name, String description, Locale masterLanguage, String type,
            String navigationUrl, ISoftwareComponentVersion componentVersion, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey,
            EChangeType changeType) throws ChangeRecordingException;

    public IObjectVersion readObjectVersion(IObjectKey objectKey) throws ObjectVersionNotFoundException, ChangeRecordingException;

    public IObjectVersion readObjectVersion(GUID objectVersionId) throws ObjectVersionNotFoundException, ChangeRecordingException;

    public ObjectVersionSaveResult saveObjectVersion(IObjectVersion objectVersion, IChangeOperationKey changeOperationKey) throws ChangeRecordingException;

    public ObjectCheckOutResult checkOutObjectVersionForEdit(IObjectKey objectKey, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey)
            throws ChangeRecordingException;

    public ObjectCheckOutResult checkOutObjectVersionForDeletion(IObjectKey objectKey, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey)
            throws ChangeRecordingException;

    public ObjectVersionSaveResult deleteObjectVersion(IObjectVersion objectVersion, IChangeOperationKey changeOperationKey) throws ChangeRecordingException;
}
