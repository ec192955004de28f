/*
 * Declares the transport side of change recording. Exports return an InputStream for a set of
 * object ids, optionally within one change list. Imports share a String id: startImport returns
 * one from a zip export stream, and importObjectMeta and finishImport take one, the latter along
 * with whether the import succeeded.
 */
package com.sap.portal.pcd.cr;

import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import java.io.InputStream;
import java.util.Collection;

/**
 * Exports and imports the change-recording data that travels with a transport.
 */
public interface ITransportProxy {

  public void finishImport(String importId, boolean wasSuccessful) throws PcdChangeRecordingException;

  public InputStream getCrDataExportStream(Collection<String> objectIds) throws PcdChangeRecordingException;

  public InputStream getCrDataExportStream(String changelistId, Collection<String> objectIds) throws PcdChangeRecordingException;

  public void importObjectMeta(String importId, Collection<String> objectIds) throws PcdChangeRecordingException;

  public String startImport(InputStream zipExport) throws PcdChangeRecordingException;

  public void importObjectMeta(String importID, String objectId) throws PcdChangeRecordingException;
}
