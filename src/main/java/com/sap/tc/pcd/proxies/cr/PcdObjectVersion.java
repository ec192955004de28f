/*
 * Presents a change-recording IObjectVersion as a portal IPcdObjectVersion, answering most queries
 * from the version's general info, object info and link. The session's changelistManager is used
 * to find the open changelist holding this version and, for team-owned changelists, the team's
 * members. The version counts as checked out only while its state is OPEN. getModificationType and
 * isOwnedBy both return early for non-OPEN versions, so they report NONE or false without reading
 * the change type or owner.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeOperationKey;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.InvalidChangelistStateException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.MissingAuthorizationException;
import com.sap.tc.di.cr.crService.api.states.EObjectState;
import com.sap.tc.di.cr.crService.api.states.IState;
import com.sap.tc.di.cr.crService.api.team.ITeam;
import com.sap.tc.di.cr.crService.api.team.IUser;
import com.sap.tc.logging.Severity;
import com.sap.tc.pcd.srv.PcdService;
import com.torberel.portal.pcd.gl.PcdRuntimeException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PcdObjectVersion implements IPcdObjectVersion {

    /**
     * Provides the changelistManager for lookups and is passed on to each PcdChangeList built
     * here, so both share one session.
     */
    private PcdChangeRecordingSession session;
    private IObjectVersion objectVersion;

    public PcdObjectVersion(IObjectVersion objectVersion, PcdChangeRecordingSession session) {
        this.objectVersion = objectVersion;
        this.session = session;
    }

    public IPcdChangeList getChangeList() {
        try {
            // A missing changelist or one in an invalid state yields null, while a missing
            // authorization is turned into the unchecked PcdRuntimeException.
            IChangeListLink clLink = session.changelistManager.getOpenChangeList(objectVersion.getObjectVersionLink());
            return new PcdChangeList(clLink, session);
        } catch (ChangeListNotFoundException ex) {
            return null;
        } catch (InvalidChangelistStateException ex) {
            return null;
        } catch (MissingAuthorizationException ex) {
            throw new PcdRuntimeException("PcdObjectVersion.getChangeList() failed - operation not authorized", ex);
        }
    }

    public String getTitle(Locale locale) {
        // The locale is ignored; the title is always the name on the version link.
        return objectVersion.getObjectVersionLink().getName();
    }

    public ModificationType getModificationType() {
        // The state check comes first, so a version that is not OPEN gives NONE even if its object
        // info holds a change type.
        if (!EObjectState.OPEN.equals(objectVersion.getGeneralInfo().getState())) {
            return IPcdObjectVersion.ModificationType.NONE;
        }

        EChangeType op = objectVersion.getObjectInfo().getChangeType();

        if (op.equals(EChangeType.MODIFICATION))
            return IPcdObjectVersion.ModificationType.UPDATE;

        if (op.equals(EChangeType.CREATION))
            return IPcdObjectVersion.ModificationType.CREATE;

        if (op.equals(EChangeType.DELETION))
            return IPcdObjectVersion.ModificationType.DELETE;

        // Only MODIFICATION, CREATION and DELETION are mapped; any other change type on an OPEN
        // version fails here with the object id and the type in the message.
        throw new IllegalStateException("Unexpected modification type for " + getObjectId() + ": " + op.toString());
    }

    public String getObjectId() {
        return objectVersion.getObjectKey().getKeyValue();
    }

    public String getNavigationUrl() {
        return null;
    }

    public boolean isCheckedOut() {
        IState state = objectVersion.getGeneralInfo().getState();
        return (EObjectState.OPEN.equals(state));
    }

    IObjectVersion getObjectVersion() {
        return objectVersion;
    }

    /**
     * Returns the key values of the Change Operations of this Object Version,
     * or null if the Object Version has none.
     */
    public Set<String> getChangeOperations() {
        Collection<IChangeOperationKey> changeOperationKeys = objectVersion.getObjectInfo().getChangeOperationKeys();
        if (changeOperationKeys != null) {
            // Sized to the key count, but keys sharing a value collapse into one entry: keys with
            // values "a", "a" and "b" give a set of two.
            Set<String> result = new HashSet<String>(changeOperationKeys.size());
            for (IChangeOperationKey changeOperation : changeOperationKeys) {
                result.add(changeOperation.getKeyValue());
            }
            return result;
        }
        return null;
    }

    public String getObjectType() {
        return objectVersion.getType();
    }

    public String getVersionId() {
        // The version id is returned in its hex string form.
        return objectVersion.getObjectInfo().getObjectVersionId().toHexString();
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdObjectVersion#isOwnedBy(java.lang.Object)
     */
    public boolean isOwnedBy(Object userObject) throws PcdChangeRecordingException {
        // A null user or a version that is not checked out gives false without any changelist
        // lookup.
        if (userObject == null) {
            return false;
        }

        if (!isCheckedOut()) {
            return false;
        }


        try {
            String userName = CrUtils.getUserId(userObject);

            // Any ChangeRecordingException raised in this block is traced at ERROR with the object
            // id and then rethrown wrapped by CrUtils.
            IChangeListLink clLink = session.changelistManager.getOpenChangeList(objectVersion.getObjectVersionLink());

            IUser owner = clLink.getIOwner();

            // if the changelist is owned by a team, then it has to check if the
            // user is part of the team
            if (owner instanceof ITeam) {
                // Members are looked up by the team owner's name, and a user matches on a
                // case-insensitive name comparison; if no member matches, the loop ends and
                // control falls to the final false.
                Collection<IUser> teamMembers = session.changelistManager.getTeamMembers(owner.getName());
                for (IUser teamMember : teamMembers) {
                    if (userName.equalsIgnoreCase(teamMember.getName())) {
                        return true;
                    }
                }
            }
            else {
                // For a user owner, "Admin" and "ADMIN" are treated as the same user.
                return userName.equalsIgnoreCase(owner.getName());
            }
        }
        catch (ChangeRecordingException ex) {
            PcdService.LOCATION.traceThrowableT(Severity.ERROR, "Unable to retrieve object version owner. Object ID: " + this.getObjectId(), ex);
            throw CrUtils.wrapByPcdCrException(ex);
        }

        // Reached only when the owner is a team and none of its members carries the user's name.
        return false;
    }
}
