/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Exports the recording data of objects and imports it with a transport.
 */
package com.sap.tc.di.cr.crService.api.service;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import java.io.InputStream;
import java.util.Collection;

public interface ITransportService {

    public InputStream getCrDataExportStream(Collection<IObjectKey> objectKeys) throws ChangeRecordingException;

    public InputStream getCrDataExportStream(IChangeListKey changeListKey, Collection<IObjectKey> objectKeys) throws ChangeRecordingException;

    public GUID startImport(InputStream export) throws ChangeRecordingException;

    public void importObjectMeta(GUID importId, Collection<IObjectKey> objectKeys) throws ChangeRecordingException;

    public void finishImport(GUID importId, boolean wasSuccessful) throws ChangeRecordingException;
}
