/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Reads change lists and change operations, and activates change lists.
 */
package com.sap.tc.di.cr.crService.api.service;

import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.entities.operations.IChangeOperation;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeOperationNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.InvalidChangelistStateException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.MissingAuthorizationException;
import com.sap.tc.di.cr.crService.api.filter.UserFilter;
import com.sap.tc.di.cr.crService.api.states.EChangeListState;
import com.sap.tc.di.cr.crService.api.team.IUser;
import com.sap.tc.di.cr.crService.api.texts.LocalizedText;
import com.sap.tc.di.cr.crService.spi.callbacks.results.ActivationCallbackResult;
import java.util.Collection;

public interface IChangelistService {

    public IChangeOperationKey createChangeOperation(LocalizedText[] captions) throws MissingAuthorizationException;

    public IChangeOperation readChangeOperation(IChangeOperationKey key) throws ChangeOperationNotFoundException, ChangeRecordingException;

    public IChangeList readChangeList(IChangeListKey key) throws ChangeListNotFoundException, MissingAuthorizationException;

    public Collection<IChangeListLink> getChangeLists(UserFilter userFilter, EChangeListState state, String componentVersionId) throws ChangeRecordingException;

    public Collection<IObjectVersion> getObjectVersionsOfChangeList(IChangeListKey key) throws ChangeListNotFoundException, ChangeRecordingException;

    public Collection<IObjectVersionLink> getObjectVersionLinksOfChangeList(IChangeListKey key) throws ChangeListNotFoundException, ChangeRecordingException;

    public IChangeListLink getOpenChangeList(IObjectVersionLink objectVersionLink)
            throws ChangeListNotFoundException, InvalidChangelistStateException, MissingAuthorizationException;

    public Collection<IUser> getTeamMembers(String teamName) throws ChangeRecordingException;

    /** Activates an open change list through its application's callback. */
    public ActivationCallbackResult activateChangeList(IChangeListKey key) throws ChangeRecordingException;
}
