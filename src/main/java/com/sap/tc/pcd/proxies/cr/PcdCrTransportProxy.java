/*
 * Passes change-recording transport calls from the portal to an ITransportService, which the
 * constructor obtains once for the user taken from the supplied credentials. Each method turns its
 * string arguments into service types before delegating: import ids are parsed with
 * GUID.parseGUID, object ids become object keys through CrUtils, and a changelist id becomes a
 * changelist key. startImport returns the service's import result as a string, and
 * importObjectMeta and finishImport parse their import id string back into a GUID. Every
 * ChangeRecordingException or GUIDFormatException caught here is rethrown wrapped in
 * PcdChangeRecordingException.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.guid.GUID;
import com.sap.guid.GUIDFormatException;
import com.sap.portal.pcd.cr.ITransportProxy;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.sap.tc.di.cr.crService.api.access.ChangeRecordingServiceAccess;
import com.sap.tc.di.cr.crService.api.context.ChangeRecordingContextImpl;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.service.ITransportService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class PcdCrTransportProxy implements ITransportProxy {

	/**
	 * Set once in the constructor and bound to the credentials' user, so every call made through
	 * this proxy runs as that user.
	 */
	private ITransportService transportService;

	public PcdCrTransportProxy(Object credentials) {

		// The context pairs the user id that CrUtils extracts from the credentials with
		// ChangeRecordingProxy's application type.
		ChangeRecordingContextImpl context = new ChangeRecordingContextImpl(
			PublicEntityFactory.createUser(CrUtils.getUserId(credentials)),
			new Locale(""), ChangeRecordingProxy.EP_APPLICATION_TYPE);

		transportService =
			ChangeRecordingServiceAccess.getTransportService(context);
	}

	public void finishImport(String importId, boolean wasSuccessful)
		throws PcdChangeRecordingException {
		try {
			// A malformed importId fails in parseGUID before the service is reached, and the
			// caller sees it as a PcdChangeRecordingException, the same as a service failure.
			transportService.finishImport(GUID.parseGUID(importId), wasSuccessful);
		}
		catch (ChangeRecordingException ex) {
			throw new PcdChangeRecordingException(ex);
		} catch (GUIDFormatException ex) {
			throw new PcdChangeRecordingException(ex);
		}
	}

	public InputStream getCrDataExportStream(Collection<String> objectIds)
		throws PcdChangeRecordingException {
		try {
			return transportService.getCrDataExportStream(CrUtils.convertObjectIdsToObjectKeys(objectIds));
		}
		catch (ChangeRecordingException ex) {
			throw new PcdChangeRecordingException(ex);
		}
	}

	public InputStream getCrDataExportStream(
		String changelistId,
		Collection<String> objectIds) throws PcdChangeRecordingException {
		try {
			// Both conversions run inside the try, so any ChangeRecordingException they raise is
			// wrapped exactly like one from the export call.
			IChangeListKey changelistKey = CrUtils.getChangelistKey(changelistId);
			Collection<IObjectKey> convertedIds = CrUtils.convertObjectIdsToObjectKeys(objectIds);
			return transportService.getCrDataExportStream(changelistKey, convertedIds);
		}
		catch (ChangeRecordingException ex) {
			throw new PcdChangeRecordingException(ex);
		}

	}

	public void importObjectMeta(String importId, Collection<String> objectIds)
		throws PcdChangeRecordingException {
		try {
			transportService.importObjectMeta(
				GUID.parseGUID(importId), CrUtils.convertObjectIdsToObjectKeys(objectIds));
		}
		catch (ChangeRecordingException ex) {
			throw new PcdChangeRecordingException(ex);
		}
		catch (GUIDFormatException ex) {
			throw new PcdChangeRecordingException(ex);
		}
	}

	public String startImport(InputStream zipExport)
		throws PcdChangeRecordingException {
		try {
			// The string form of the service's import result is what callers hand back as
			// importId, where parseGUID turns it into a GUID again.
			return transportService.startImport(zipExport).toString();
		}
		catch (ChangeRecordingException ex) {
			throw new PcdChangeRecordingException(ex);
		}
	}

	public void importObjectMeta(String importID, String objectId)
			throws PcdChangeRecordingException {

		// Wraps the one id in a single-element list and delegates, so it gets the same GUID
		// parsing and exception wrapping as the collection overload.
		Collection<String> objectIds = new ArrayList<String>(1);
		objectIds.add(objectId);
		this.importObjectMeta(importID, objectIds);
	}

}
