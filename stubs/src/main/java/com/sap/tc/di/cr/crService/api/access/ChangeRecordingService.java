/*
 * Stand-in for the change-recording service (com.sap.tc.di.cr.crService), which no registry
 * serves: one in-memory store per process. An object is checked out by opening a new version of it
 * in a change list (the session user's default one when none is named); only the change list's
 * owner may save it, and nobody may open another version of it until the change list is
 * activated. Activation asks the application's callback (doBefore, doActivation, doAfter) and then
 * marks the versions and the change list activated. Transport data is the objects' version ids.
 */
package com.sap.tc.di.cr.crService.api.access;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.context.IChangeRecordingContext;
import com.sap.tc.di.cr.crService.api.entities.ChangeList;
import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.ISoftwareComponentVersion;
import com.sap.tc.di.cr.crService.api.entities.ObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.entities.operations.IChangeOperation;
import com.sap.tc.di.cr.crService.api.entities.parts.AdminInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.GeneralInfo;
import com.sap.tc.di.cr.crService.api.entities.parts.ObjectInfo;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ObjectLockingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeOperationNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.InvalidChangelistStateException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.MissingAuthorizationException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ObjectVersionNotFoundException;
import com.sap.tc.di.cr.crService.api.filter.UserFilter;
import com.sap.tc.di.cr.crService.api.service.IChangelistService;
import com.sap.tc.di.cr.crService.api.service.IObjectAccessService;
import com.sap.tc.di.cr.crService.api.service.ITransportService;
import com.sap.tc.di.cr.crService.api.states.EChangeListState;
import com.sap.tc.di.cr.crService.api.states.EObjectState;
import com.sap.tc.di.cr.crService.api.team.IUser;
import com.sap.tc.di.cr.crService.api.texts.LocalizedText;
import com.sap.tc.di.cr.crService.api.results.ObjectCheckOutResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionCreationResult;
import com.sap.tc.di.cr.crService.api.results.ObjectVersionSaveResult;
import com.sap.tc.di.cr.crService.spi.callbacks.IApplicationCallback;
import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEvent;
import com.sap.tc.di.cr.crService.spi.callbacks.results.ActivationCallbackResult;
import com.sap.tc.di.cr.crService.spi.callbacks.serviceOperations.EServiceOperation;
import com.sap.tc.di.cr.crService.spi.registration.ApplicationCallbackRegistration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

class ChangeRecordingService implements IObjectAccessService, IChangelistService, ITransportService {

    private static final Object LOCK = new Object();
    /** All versions of each object, the current one last. */
    private static final Map<IObjectKey, List<ObjectVersion>> VERSIONS = new HashMap<IObjectKey, List<ObjectVersion>>();
    private static final Map<GUID, ObjectVersion> VERSIONS_BY_ID = new HashMap<GUID, ObjectVersion>();
    private static final Map<IChangeListKey, ChangeList> CHANGELISTS = new LinkedHashMap<IChangeListKey, ChangeList>();
    private static final Map<IChangeOperationKey, LocalizedText[]> OPERATIONS = new HashMap<IChangeOperationKey, LocalizedText[]>();
    private static final Map<GUID, Properties> IMPORTS = new HashMap<GUID, Properties>();
    private static final Map<GUID, List<ObjectVersion>> IMPORTED = new HashMap<GUID, List<ObjectVersion>>();

    private final IChangeRecordingContext context;

    ChangeRecordingService(IChangeRecordingContext context) {
        this.context = context;
    }

    private IUser user() {
        return context.getSessionIUser();
    }

    private AdminInfo changedNow() {
        return new AdminInfo(new Date(), user());
    }

    private static ObjectVersion current(IObjectKey key) {
        List<ObjectVersion> versions = VERSIONS.get(key);
        return versions == null || versions.isEmpty() ? null : versions.get(versions.size() - 1);
    }

    private static void add(ObjectVersion version) {
        List<ObjectVersion> versions = VERSIONS.get(version.getObjectKey());
        if (versions == null) {
            versions = new ArrayList<ObjectVersion>();
            VERSIONS.put(version.getObjectKey(), versions);
        }
        versions.add(version);
        VERSIONS_BY_ID.put(version.getObjectVersionId(), version);
    }

    private static ChangeList changeList(IChangeListKey key) throws ChangeListNotFoundException {
        ChangeList changeList = CHANGELISTS.get(key);
        if (changeList == null) {
            throw new ChangeListNotFoundException("No change list " + key.getKeyValue());
        }
        return changeList;
    }

    /** The named change list, which must be open, or the user's default one. */
    private ChangeList openChangeList(IChangeListKey key) throws ChangeRecordingException {
        if (key != null) {
            ChangeList changeList = changeList(key);
            if (changeList.getState() != EChangeListState.OPEN) {
                throw new InvalidChangelistStateException("Change list " + key.getKeyValue() + " is " + changeList.getState());
            }
            return changeList;
        }
        for (ChangeList changeList : CHANGELISTS.values()) {
            if (changeList.isDefault() && changeList.getState() == EChangeListState.OPEN && changeList.getIOwner().getName().equals(user().getName())
                    && changeList.getApplicationType().equals(context.getApplicationType())) {
                return changeList;
            }
        }
        ChangeList changeList = new ChangeList(PublicEntityFactory.createChangelistKey(GUID.generate().toHexString()),
                "Default change list of " + user().getName(), user(), context.getApplicationType(), true, changedNow());
        CHANGELISTS.put(changeList.getChangeListKey(), changeList);
        return changeList;
    }

    private ObjectVersion open(IObjectKey key, String name, String type, Locale masterLanguage, IChangeListKey changeListKey,
            IChangeOperationKey operation, EChangeType changeType) throws ChangeRecordingException {
        ObjectVersion current = current(key);
        if (current != null && current.getGeneralInfo().getState() == EObjectState.OPEN) {
            throw new ObjectLockingException("Object " + key.getKeyValue() + " is already checked out", Collections.singletonList(key),
                    Collections.<IObjectKey>emptyList());
        }
        ChangeList changeList = openChangeList(changeListKey);
        List<IChangeOperationKey> operations = new ArrayList<IChangeOperationKey>();
        if (operation != null) {
            operations.add(operation);
        }
        ObjectVersion version = new ObjectVersion(key, changeList.getChangeListKey(), name, type, new GeneralInfo(EObjectState.OPEN),
                new ObjectInfo(GUID.generate(), changeType, masterLanguage, operations), changedNow());
        add(version);
        changeList.setAdminInfo(changedNow());
        return version;
    }

    /** The stored version of a copy handed out, which must be open and owned by the session user. */
    private ObjectVersion ownOpenVersion(IObjectVersion copy) throws ChangeRecordingException {
        ObjectVersion stored = VERSIONS_BY_ID.get(copy.getObjectInfo().getObjectVersionId());
        if (stored == null) {
            throw new ObjectVersionNotFoundException("No version " + copy.getObjectInfo().getObjectVersionId());
        }
        if (stored != current(stored.getObjectKey()) || stored.getGeneralInfo().getState() != EObjectState.OPEN) {
            throw new ObjectLockingException("Object " + stored.getObjectKey().getKeyValue() + " is not checked out");
        }
        if (!changeList(stored.getChangeListKey()).getIOwner().getName().equals(user().getName())) {
            throw new ObjectLockingException("Object " + stored.getObjectKey().getKeyValue() + " is checked out by another user",
                    Collections.singletonList(stored.getObjectKey()), Collections.<IObjectKey>emptyList());
        }
        return stored;
    }

    // object access

    public ObjectVersionCreationResult createObjectVersion(IObjectKey objectKey, String name, String description, Locale masterLanguage, String type,
            String navigationUrl, ISoftwareComponentVersion componentVersion, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey,
            EChangeType changeType) throws ChangeRecordingException {
        synchronized (LOCK) {
            return new ObjectVersionCreationResult(open(objectKey, name, type, masterLanguage, changeListKey, changeOperationKey, changeType).copy());
        }
    }

    public IObjectVersion readObjectVersion(IObjectKey objectKey) throws ObjectVersionNotFoundException, ChangeRecordingException {
        synchronized (LOCK) {
            ObjectVersion current = current(objectKey);
            if (current == null) {
                throw new ObjectVersionNotFoundException("No version of " + objectKey.getKeyValue());
            }
            return current.copy();
        }
    }

    public IObjectVersion readObjectVersion(GUID objectVersionId) throws ObjectVersionNotFoundException, ChangeRecordingException {
        synchronized (LOCK) {
            ObjectVersion version = VERSIONS_BY_ID.get(objectVersionId);
            if (version == null) {
                throw new ObjectVersionNotFoundException("No version " + objectVersionId);
            }
            return version.copy();
        }
    }

    public ObjectVersionSaveResult saveObjectVersion(IObjectVersion objectVersion, IChangeOperationKey changeOperationKey) throws ChangeRecordingException {
        synchronized (LOCK) {
            ObjectVersion stored = ownOpenVersion(objectVersion);
            stored.setName(objectVersion.getName());
            stored.setType(objectVersion.getType());
            stored.getObjectInfo().setMasterLanguage(objectVersion.getObjectInfo().getMasterLanguage());
            if (changeOperationKey != null && !stored.getObjectInfo().getChangeOperationKeys().contains(changeOperationKey)) {
                stored.getObjectInfo().getChangeOperationKeys().add(changeOperationKey);
            }
            stored.setAdminInfo(changedNow());
            return new ObjectVersionSaveResult(stored.copy());
        }
    }

    private ObjectCheckOutResult checkOut(IObjectKey objectKey, IChangeListKey changeListKey, IChangeOperationKey operation, EChangeType changeType)
            throws ChangeRecordingException {
        synchronized (LOCK) {
            ObjectVersion current = current(objectKey);
            if (current == null) {
                throw new ObjectVersionNotFoundException("No version of " + objectKey.getKeyValue());
            }
            return new ObjectCheckOutResult(open(objectKey, current.getName(), current.getType(), current.getObjectInfo().getMasterLanguage(), changeListKey,
                    operation, changeType).copy());
        }
    }

    public ObjectCheckOutResult checkOutObjectVersionForEdit(IObjectKey objectKey, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey)
            throws ChangeRecordingException {
        return checkOut(objectKey, changeListKey, changeOperationKey, EChangeType.MODIFICATION);
    }

    public ObjectCheckOutResult checkOutObjectVersionForDeletion(IObjectKey objectKey, IChangeListKey changeListKey, IChangeOperationKey changeOperationKey)
            throws ChangeRecordingException {
        return checkOut(objectKey, changeListKey, changeOperationKey, EChangeType.DELETION);
    }

    public ObjectVersionSaveResult deleteObjectVersion(IObjectVersion objectVersion, IChangeOperationKey changeOperationKey) throws ChangeRecordingException {
        synchronized (LOCK) {
            ownOpenVersion(objectVersion).getObjectInfo().setChangeType(EChangeType.DELETION);
        }
        return saveObjectVersion(objectVersion, changeOperationKey);
    }

    // change lists and operations

    public IChangeOperationKey createChangeOperation(LocalizedText[] captions) throws MissingAuthorizationException {
        synchronized (LOCK) {
            IChangeOperationKey key = PublicEntityFactory.createChangeOperationKey(GUID.generate().toHexString());
            OPERATIONS.put(key, captions);
            return key;
        }
    }

    public IChangeOperation readChangeOperation(IChangeOperationKey key) throws ChangeOperationNotFoundException, ChangeRecordingException {
        final LocalizedText[] captions;
        synchronized (LOCK) {
            captions = OPERATIONS.get(key);
        }
        if (captions == null) {
            throw new ChangeOperationNotFoundException("No change operation " + key.getKeyValue());
        }
        return new IChangeOperation() {
            public String getCaption(Locale locale) {
                for (LocalizedText caption : captions) {
                    if (caption.getLocale().equals(locale)) {
                        return caption.getText();
                    }
                }
                return captions.length == 0 ? null : captions[0].getText();
            }
        };
    }

    public IChangeList readChangeList(IChangeListKey key) throws ChangeListNotFoundException, MissingAuthorizationException {
        synchronized (LOCK) {
            return changeList(key);
        }
    }

    public Collection<IChangeListLink> getChangeLists(UserFilter userFilter, EChangeListState state, String componentVersionId) throws ChangeRecordingException {
        synchronized (LOCK) {
            List<IChangeListLink> result = new ArrayList<IChangeListLink>();
            for (ChangeList changeList : CHANGELISTS.values()) {
                if ((userFilter == null || userFilter.getUserId() == null || userFilter.getUserId().equals(changeList.getIOwner().getName()))
                        && (state == null || state == changeList.getState())) {
                    result.add(changeList);
                }
            }
            return result;
        }
    }

    private List<ObjectVersion> versionsOf(IChangeListKey key) throws ChangeListNotFoundException {
        changeList(key);
        List<ObjectVersion> result = new ArrayList<ObjectVersion>();
        for (ObjectVersion version : VERSIONS_BY_ID.values()) {
            if (key.equals(version.getChangeListKey())) {
                result.add(version.copy());
            }
        }
        return result;
    }

    public Collection<IObjectVersion> getObjectVersionsOfChangeList(IChangeListKey key) throws ChangeListNotFoundException, ChangeRecordingException {
        synchronized (LOCK) {
            return new ArrayList<IObjectVersion>(versionsOf(key));
        }
    }

    public Collection<IObjectVersionLink> getObjectVersionLinksOfChangeList(IChangeListKey key) throws ChangeListNotFoundException, ChangeRecordingException {
        synchronized (LOCK) {
            return new ArrayList<IObjectVersionLink>(versionsOf(key));
        }
    }

    public IChangeListLink getOpenChangeList(IObjectVersionLink objectVersionLink)
            throws ChangeListNotFoundException, InvalidChangelistStateException, MissingAuthorizationException {
        synchronized (LOCK) {
            ObjectVersion version = VERSIONS_BY_ID.get(objectVersionLink.getObjectVersionId());
            if (version == null || version.getChangeListKey() == null) {
                throw new ChangeListNotFoundException("No change list holds " + objectVersionLink.getObjectVersionId());
            }
            ChangeList changeList = changeList(version.getChangeListKey());
            if (changeList.getState() != EChangeListState.OPEN) {
                throw new InvalidChangelistStateException("Change list " + changeList.getChangeListKey().getKeyValue() + " is " + changeList.getState());
            }
            return changeList;
        }
    }

    public Collection<IUser> getTeamMembers(String teamName) throws ChangeRecordingException {
        return Collections.emptyList();
    }

    public ActivationCallbackResult activateChangeList(final IChangeListKey key) throws ChangeRecordingException {
        final ChangeList changeList;
        List<IObjectVersionLink> links;
        synchronized (LOCK) {
            changeList = changeList(key);
            if (changeList.getState() != EChangeListState.OPEN) {
                throw new InvalidChangelistStateException("Change list " + key.getKeyValue() + " is " + changeList.getState());
            }
            if (!changeList.getIOwner().getName().equals(user().getName())) {
                throw new MissingAuthorizationException("Change list " + key.getKeyValue() + " belongs to " + changeList.getIOwner().getName());
            }
            links = new ArrayList<IObjectVersionLink>(versionsOf(key));
        }
        IApplicationCallback callback = ApplicationCallbackRegistration.getCallback(changeList.getApplicationType());
        if (callback == null) {
            throw new ChangeRecordingException("No application callback for " + changeList.getApplicationType().getId());
        }
        List<IChangeListKey> keys = Collections.singletonList(key);
        callback.doBefore(EServiceOperation.ACTIVATION, keys, links, context);
        ActivationCallbackResult result = null;
        ApplicationCallbackException failure = null;
        try {
            result = callback.doActivation(key, links, context);
        } catch (ApplicationCallbackException e) {
            failure = e;
        }
        callback.doAfter(EServiceOperation.ACTIVATION, keys, links, context, failure);
        if (failure != null) {
            throw failure;
        }
        synchronized (LOCK) {
            for (IObjectVersionLink link : links) {
                ObjectVersion stored = VERSIONS_BY_ID.get(link.getObjectVersionId());
                stored.getGeneralInfo().setState(EObjectState.ACTIVE);
            }
            changeList.setState(EChangeListState.ACTIVATED);
            changeList.setAdminInfo(changedNow());
        }
        ApplicationCallbackRegistration.fire(changeList.getApplicationType(), new IChangeRecordingEvent() {
            public String toString() {
                return "Activated change list " + key.getKeyValue();
            }
        });
        return result;
    }

    // transport data: object key = version id of the objects

    public InputStream getCrDataExportStream(Collection<IObjectKey> objectKeys) throws ChangeRecordingException {
        return export(null, objectKeys);
    }

    public InputStream getCrDataExportStream(IChangeListKey changeListKey, Collection<IObjectKey> objectKeys) throws ChangeRecordingException {
        return export(changeListKey, objectKeys);
    }

    private InputStream export(IChangeListKey changeListKey, Collection<IObjectKey> objectKeys) throws ChangeRecordingException {
        Properties data = new Properties();
        synchronized (LOCK) {
            if (changeListKey != null) {
                changeList(changeListKey);
            }
            for (IObjectKey objectKey : objectKeys) {
                List<ObjectVersion> versions = VERSIONS.get(objectKey);
                if (versions != null) {
                    for (ObjectVersion version : versions) {
                        if (changeListKey == null ? version == current(objectKey) : changeListKey.equals(version.getChangeListKey())) {
                            data.setProperty(objectKey.getKeyValue(), version.getObjectVersionId().toHexString());
                        }
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            data.store(out, null);
        } catch (IOException e) {
            throw new ChangeRecordingException(e);
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    public GUID startImport(InputStream export) throws ChangeRecordingException {
        Properties data = new Properties();
        try {
            data.load(export);
        } catch (IOException e) {
            throw new ChangeRecordingException(e);
        }
        GUID importId = GUID.generate();
        synchronized (LOCK) {
            IMPORTS.put(importId, data);
            IMPORTED.put(importId, new ArrayList<ObjectVersion>());
        }
        return importId;
    }

    /** Records an activated version, with the exported version id, for each imported object the export holds. */
    public void importObjectMeta(GUID importId, Collection<IObjectKey> objectKeys) throws ChangeRecordingException {
        synchronized (LOCK) {
            Properties data = IMPORTS.get(importId);
            if (data == null) {
                throw new ChangeRecordingException("No import " + importId);
            }
            for (IObjectKey objectKey : objectKeys) {
                String versionId = data.getProperty(objectKey.getKeyValue());
                if (versionId == null) {
                    continue;
                }
                ObjectVersion current = current(objectKey);
                if (current != null && current.getGeneralInfo().getState() == EObjectState.OPEN) {
                    throw new ObjectLockingException("Object " + objectKey.getKeyValue() + " is checked out", Collections.singletonList(objectKey),
                            Collections.<IObjectKey>emptyList());
                }
                GUID id;
                try {
                    id = GUID.parseGUID(versionId);
                } catch (com.sap.guid.GUIDFormatException e) {
                    throw new ChangeRecordingException(e);
                }
                ObjectVersion version = new ObjectVersion(objectKey, null, objectKey.getKeyValue(), current == null ? null : current.getType(),
                        new GeneralInfo(EObjectState.ACTIVE), new ObjectInfo(id, current == null ? EChangeType.CREATION : EChangeType.MODIFICATION,
                                current == null ? null : current.getObjectInfo().getMasterLanguage(), Collections.<IChangeOperationKey>emptyList()),
                        changedNow());
                add(version);
                IMPORTED.get(importId).add(version);
            }
        }
    }

    /** Ends an import; a failed one takes back the versions it recorded. */
    public void finishImport(GUID importId, boolean wasSuccessful) throws ChangeRecordingException {
        synchronized (LOCK) {
            if (IMPORTS.remove(importId) == null) {
                throw new ChangeRecordingException("No import " + importId);
            }
            List<ObjectVersion> imported = IMPORTED.remove(importId);
            if (!wasSuccessful) {
                for (ObjectVersion version : imported) {
                    VERSIONS.get(version.getObjectKey()).remove(version);
                    VERSIONS_BY_ID.remove(version.getObjectVersionId());
                }
            }
        }
    }
}
