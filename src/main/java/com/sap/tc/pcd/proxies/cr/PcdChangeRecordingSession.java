/*
 * Adapts the portal's change-recording session interface onto the change-recording service. The
 * constructor builds one context from the user id, the locale and the application type, and gets
 * an object-access service and a changelist service from it; the other methods delegate to these
 * two. Object names lose their PCD prefix before they become object keys, and service exceptions
 * are rewrapped as PCD change-recording or runtime exceptions. The checkout methods read the
 * current object version and, by its state or modification type, create a new version, check out
 * an existing one, save it again or delete it. The Name overloads forward the result of toString
 * to the String variants.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.guid.GUIDFormatException;
import com.sap.portal.pcd.cr.IChangeRecordingSession;
import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.portal.pcd.cr.IPcdObjectVersion.ModificationType;
import com.sap.portal.pcd.cr.TextLocalePair;
import com.sap.portal.pcd.cr.exceptions.ChangeRecordingLockException;
import com.sap.portal.pcd.cr.exceptions.InvalidStateException;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.sap.tc.di.cr.crService.api.access.ChangeRecordingServiceAccess;
import com.sap.tc.di.cr.crService.api.context.ChangeRecordingContextImpl;
import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.entities.operations.IChangeOperation;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ObjectLockingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeOperationNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.MissingAuthorizationException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ObjectVersionNotFoundException;
import com.sap.tc.di.cr.crService.api.filter.UserFilter;
import com.sap.tc.di.cr.crService.api.results.ObjectCheckOutResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionCreationResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionSaveResult;
import com.sap.tc.di.cr.crService.api.service.IChangelistService;
import com.sap.tc.di.cr.crService.api.service.IObjectAccessService;
import com.sap.tc.di.cr.crService.api.states.EChangeListState;
import com.sap.tc.di.cr.crService.api.states.EObjectState;
import com.sap.tc.di.cr.crService.api.texts.LocalizedText;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.version.VersionStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.naming.Name;

public class PcdChangeRecordingSession implements IChangeRecordingSession {

	/**
	 * Creates, reads, saves, checks out and deletes object versions; it is package-private and is
	 * set once in the constructor.
	 */
	IObjectAccessService objManager;

	/**
	 * Creates and reads changelists and change operations for the same user and locale as
	 * objManager.
	 */
	IChangelistService changelistManager;

	/**
	 * Checked for whether change recording is active and whether any locations are included;
	 * several methods return early when it is inactive.
	 */
	private ChangeRecordingConfiguration config;

	/**
	 * Locale used to pick the caption in getChangeOperationCaption.
	 */
	private Locale locale;
	
	/**
	 * Both services come from the same context, so object and changelist calls act as the same
	 * user, locale and application type.
	 */
	public PcdChangeRecordingSession(Object user, Locale activeLocale, ChangeRecordingConfiguration config) {
		this.config = config;
		locale = activeLocale;
		ChangeRecordingContextImpl crContext = new ChangeRecordingContextImpl(PublicEntityFactory.createUser(CrUtils.getUserId(user)), activeLocale, ChangeRecordingProxy.EP_APPLICATION_TYPE);

		objManager = ChangeRecordingServiceAccess.getObjectAccessService(crContext);
		changelistManager = ChangeRecordingServiceAccess.getChangeListService(crContext);
	}

	
	/**
	 * Passes the caption, locale, type and the keys derived from the changelist, the options and
	 * the modification type; the other service arguments are null. It does not consult config, so
	 * it calls the service even when recording is inactive. Both service failures and GUID format
	 * failures become a checked PcdChangeRecordingException.
	 */
	public IPcdObjectVersion createObjectVersion(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options, ModificationType modType) throws PcdChangeRecordingException {
		try {
			name = CrUtils.removePcdPrefix(name);
			ObjectVersionCreationResult result = objManager.createObjectVersion(
					PublicEntityFactory.createObjectKey(name), objectCaption, null, originalLocale, objectType, null, null,
					CrUtils.getChangelistKey(changelist), CrUtils.getChangeOperationKey(options), CrUtils.getChangeType(modType));
			
			return new PcdObjectVersion(result.getObjectVersion(), this);
		} catch (ChangeRecordingException e) {
			throw new PcdChangeRecordingException(e);
		} catch (GUIDFormatException e) {
			throw new PcdChangeRecordingException(e);
		}
	}

	/**
	 * Returns null both when recording is inactive and when no version exists. checkoutForEdit and
	 * checkoutForDelete treat null as having no version yet, so while recording is inactive they
	 * always go straight to createObjectVersion.
	 */
	public IPcdObjectVersion getObjectVersion(String name) {
		if(!config.isChangeRecordingActive()) {
			return null;
		}
		
		try {
			name = CrUtils.removePcdPrefix(name);
			IObjectVersion objVersion = objManager.readObjectVersion(PublicEntityFactory.createObjectKey(name));
			return new PcdObjectVersion(objVersion, this);
		} catch (ObjectVersionNotFoundException onf) {
			return null;
		} catch (ChangeRecordingException e) {
			// This method declares no checked exception, so other service failures surface as the
			// unchecked PcdRuntimeException.
			throw new PcdRuntimeException(e);
		} 
	}

	/**
	 * When recording is inactive or no locations are included, it returns a fixed id without
	 * calling the service.
	 */
	public String createChangeOperation(TextLocalePair[] localizedCaptions) {
		if(!config.isChangeRecordingActive() || config.getIncludedLocations().isEmpty()) {
			return "DummyChangeOperationID";
		}

		// The captions are copied into LocalizedText in the same order. An empty array yields an
		// empty text array, which is still passed on.
		LocalizedText[] texts = new LocalizedText[localizedCaptions.length];
		for(int i = 0; i < localizedCaptions.length; i++) {
			texts[i] = new LocalizedText(localizedCaptions[i].getText(), localizedCaptions[i].getLocale()); 
		}
		
		try {
			// Returns the key value of the created operation as a plain string. Only the
			// authorization failure is caught here.
			return changelistManager.createChangeOperation(texts).getKeyValue();
		} catch (MissingAuthorizationException e) {
			throw new PcdRuntimeException("PcdChangeRecordingSession.createChangeOperation() failed - operation not authorized", e);
		}
		
	}

	
	public void saveObjectVersion(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		saveObjectVersion(name.toString(), objectCaption, originalLocale, objectType, changelist, options);
	}

	/**
	 * Reads the current version, then overwrites its name with the caption, its type and its
	 * master language, and saves it under the change operation key taken from the options. The
	 * changelist argument is not used.
	 */
	public void saveObjectVersion(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		try {
			name = CrUtils.removePcdPrefix(name);
			IObjectVersion objVersion = objManager.readObjectVersion(PublicEntityFactory.createObjectKey(name));
			if(objVersion == null) {
				throw new com.sap.portal.pcd.cr.exceptions.ObjectVersionNotFoundException("saveObjectVersion failed: object version does not exists for " + name);
			}
			
			objVersion.setName(objectCaption);
			objVersion.setType(objectType);
			objVersion.getObjectInfo().setMasterLanguage(originalLocale);
			
			objManager.saveObjectVersion(objVersion, CrUtils.getChangeOperationKey(options));
		} catch (ObjectLockingException e) {
			throw new ChangeRecordingLockException(e);
		} catch (ApplicationCallbackException e) {
			throw new PcdChangeRecordingException(e);
		} catch (GUIDFormatException e) {
			throw new PcdChangeRecordingException(e);
		} catch (ChangeRecordingException e) {
			throw CrUtils.wrapByPcdCrException(e);
		}
	}

	/**
	 * Unlike the other readers, it does not check config. An unknown id gives null rather than an
	 * exception.
	 */
	public IPcdChangeList getChangeList(String changelistId) throws PcdChangeRecordingException {
		try {
			IChangeList cl = changelistManager.readChangeList(PublicEntityFactory.createChangelistKey(changelistId));
			return new PcdChangeList(cl.getChangeListLink(), this);
		} catch(ChangeListNotFoundException e) {
			return null;
		} catch (ChangeRecordingException e) {
			throw CrUtils.wrapByPcdCrException(e);
		}
		
	}

	/**
	 * Returns a new empty list while recording is inactive. A null user or a null state leaves
	 * that filter null, so it does not narrow the query.
	 */
	public List<IPcdChangeList> getChangeLists(Object user, IPcdChangeList.ChangeListState clState) throws PcdChangeRecordingException {
		if (!config.isChangeRecordingActive()) {
			return new ArrayList<IPcdChangeList>(0);
		}
		
		UserFilter userFilter = null;
		EChangeListState stateFilter = null;

		if (user != null) {
			String userId = CrUtils.getUserId(user, false);
			userFilter = new UserFilter(userId, null, null, null, null);
		}

		if (clState != null) {
			switch (clState) {
			case OPEN:
				stateFilter = EChangeListState.OPEN;
				break;
			// CLOSED maps to the ATTACHED service state, the same as ATTACHED, so asking for
			// closed lists returns attached ones.
			case CLOSED:
				stateFilter = EChangeListState.ATTACHED;
				break;
			case ATTACHED:
				stateFilter = EChangeListState.ATTACHED;
				break;
			// Any other state leaves stateFilter null, so lists in every state are returned.
			default:
				break;
			}
		}
		
		try {
			// Each returned link is wrapped in a PcdChangeList that keeps this session.
			Collection<IChangeListLink> changelistLinks = changelistManager.getChangeLists(userFilter, stateFilter, null);
			List<IPcdChangeList> result = new ArrayList<IPcdChangeList>(changelistLinks.size());
			for(IChangeListLink changelistLink : changelistLinks) {
				result.add(new PcdChangeList(changelistLink, this));
			}
			return result;
		}
		catch (Exception e) {
			throw new PcdChangeRecordingException(e);
		}
	}
	
	
	
	public IPcdObjectVersion checkoutForAdd(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		// The prefix is stripped before the try, so createObjectVersion and saveObjectVersion get
		// the stripped name.
		name = CrUtils.removePcdPrefix(name);
		try {
			ModificationType modType = ModificationType.CREATE;
			// A missing object raises ObjectVersionNotFoundException, and the catch below then
			// creates a version with CREATE.
			IObjectVersion objVersion = objManager.readObjectVersion(PublicEntityFactory.createObjectKey(name));
			
			// if object does exist and is in OPEN state it has already been created in the session: just save 
			 if(EObjectState.OPEN.equals(objVersion.getGeneralInfo().getState())) {
			 	// The version is read again after saving, so the returned wrapper shows the new
			 	// caption, type and master language.
			 	saveObjectVersion(name, objectCaption, originalLocale, objectType, changelist, options);
			 	objVersion = objManager.readObjectVersion(PublicEntityFactory.createObjectKey(name));
			 	return new PcdObjectVersion(objVersion, this);
			}
			// if this is an object planned for delete: return new object with modtype CREATE
			else if(EChangeType.DELETION.equals(objVersion.getObjectInfo().getChangeType())) {
			 	return createObjectVersion(name, objectCaption, originalLocale, objectType, changelist, options, modType);		
			}
			else {
				throw new InvalidStateException("Object " + name + " cannot be checked out for add since it already exists.");
			}
		} catch(ObjectVersionNotFoundException e) {
			return createObjectVersion(name, objectCaption, originalLocale, objectType, changelist, options, ModificationType.CREATE);
		} catch (ChangeRecordingException e) {
			throw CrUtils.wrapByPcdCrException(e);
		}
	}

	
	
	/**
	 * A version that exists with modification type NONE is checked out and then saved with the new
	 * caption. Any other existing type is rejected.
	 */
	public IPcdObjectVersion checkoutForEdit(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		try {
			name = CrUtils.removePcdPrefix(name);
			// The cast assumes getObjectVersion returns a PcdObjectVersion, which it does whenever
			// the result is non-null.
			PcdObjectVersion objVersion = (PcdObjectVersion)getObjectVersion(name);
			
			// create new object version
			if(objVersion == null) {
				return createObjectVersion(name, objectCaption, originalLocale, objectType, changelist, options, ModificationType.UPDATE);  
			}
			// object is already checked out
			else if(!objVersion.getModificationType().equals(ModificationType.NONE)) {
				throw new InvalidStateException("Object " + name + " cannot be checked out for edit since it is already checked out.");
			}
			// check out the existing object, then save it with the new caption
			else {
				// The same change operation key is used for the checkout and the save that
				// follows, so both steps are recorded under one operation.
				IChangeOperationKey changeOperationKey = CrUtils.getChangeOperationKey(options);
				ObjectCheckOutResult result = objManager.checkOutObjectVersionForEdit(PublicEntityFactory.createObjectKey(name),
						CrUtils.getChangelistKey(changelist), changeOperationKey);
				
				// The checked-out version is read again by the key the checkout returned. Only its
				// name is changed; its type and master language stay as they are.
				IObjectVersion readObjectVersion = objManager.readObjectVersion(result.getObjectVersionLink().getObjectKey());
				readObjectVersion.setName(objectCaption);
				
				ObjectVersionSaveResult saveResult = objManager.saveObjectVersion(readObjectVersion, changeOperationKey);

				return new PcdObjectVersion(objManager.readObjectVersion(saveResult.getObjectVersion().getObjectKey()), this);
			}
		} catch (Exception e) {
			throw new PcdChangeRecordingException(e);
		}
	}

	
	/**
	 * A missing object gets a new version marked DELETE, and an unmodified one is checked out for
	 * deletion. A version already marked DELETE is rejected. Any other modification type, such as
	 * CREATE or UPDATE, has its session version deleted.
	 */
	public IPcdObjectVersion checkoutForDelete(String name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		try {
			name = CrUtils.removePcdPrefix(name);
			PcdObjectVersion objVersion = (PcdObjectVersion)getObjectVersion(name);
			
			// object does not exist - create new object and mark it for delete 
			if(objVersion == null) {
				return createObjectVersion(name, objectCaption, originalLocale, objectType, changelist, options, ModificationType.DELETE);  
			}
			// existing active object is marked for delete in the session
			else if(objVersion.getModificationType().equals(ModificationType.NONE)) {
				ObjectCheckOutResult checkOutObjectVersionForDeletion = objManager.checkOutObjectVersionForDeletion(PublicEntityFactory.createObjectKey(name), CrUtils.getChangelistKey(changelist), CrUtils.getChangeOperationKey(options));
				return new PcdObjectVersion(objManager.readObjectVersion(checkOutObjectVersionForDeletion.getObjectVersionLink().getObjectKey()), this);
			}
			// object has already been checked out for delete 
			else if(objVersion.getModificationType().equals(ModificationType.DELETE)) {
				throw new InvalidStateException("Object " + name + " cannot be checked out for delete since it is already checked out for delete.");
			}
			// it is new object version 
			else {
				boolean deleteStoredVersion = false;
				
				// a newly created object version also has a stored version to delete
				if(objVersion.getModificationType().equals(ModificationType.CREATE)) {
					deleteStoredVersion = true;
				}

				// For a CREATE version, the stored content is removed only after this service
				// delete returns. If the delete throws, the stored version is left as it is.
				ObjectVersionSaveResult deleteResult = objManager.deleteObjectVersion(objVersion.getObjectVersion(), CrUtils.getChangeOperationKey(options));
				
				// delete the stored object if necessary
				if(deleteStoredVersion) {
					// Only CREATE versions reach this call, so a version modified by UPDATE keeps
					// its stored content.
					VersionStorageManager.getInstance().deleteObjectVersion(name);
				}
				
				return new PcdObjectVersion(deleteResult.getObjectVersion(), this);
			}
		} catch (ChangeRecordingException e) {
			// The catch for ChangeRecordingException comes before the one for Exception, so
			// service failures go through CrUtils.wrapByPcdCrException. Everything else is wrapped
			// directly.
			throw CrUtils.wrapByPcdCrException(e);
		} catch (Exception e) {
			throw new PcdChangeRecordingException(e);
		}
	}

	public IPcdObjectVersion checkoutForAdd(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		return checkoutForAdd(name.toString(), objectCaption, originalLocale, objectType, changelist, options);
	}

	public IPcdObjectVersion checkoutForDelete(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		return checkoutForDelete(name.toString(), objectCaption, originalLocale, objectType, changelist, options);
	}

	public IPcdObjectVersion checkoutForEdit(Name name, String objectCaption, Locale originalLocale, String objectType, IPcdChangeList changelist, Map<String, Object> options) throws PcdChangeRecordingException {
		return checkoutForEdit(name.toString(), objectCaption, originalLocale, objectType, changelist, options);
	}

	public IPcdObjectVersion getObjectVersion(Name name) {
		return getObjectVersion(name.toString());
	}

	/**
	 * Returns the caption for the session locale. An unknown operation id gives null, and other
	 * service failures surface as PcdRuntimeException.
	 */
	public String getChangeOperationCaption(String operationId) {
		try {
			IChangeOperation changeOperation = changelistManager.readChangeOperation(PublicEntityFactory.createChangeOperationKey(operationId));
			return changeOperation.getCaption(locale);
		}
		catch(ChangeOperationNotFoundException e) {
			return null;
		}
		catch (ChangeRecordingException e) {
			throw new PcdRuntimeException(e);
		}
	}
}
