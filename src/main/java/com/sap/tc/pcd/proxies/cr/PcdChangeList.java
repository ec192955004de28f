/*
 * Presents one recorded changelist to portal code by wrapping the change recording service's
 * changelist link together with the session that produced it. Name, description, ID, state and
 * default flag come straight from the link. Object versions, team members and transport request
 * IDs are fetched on demand through the session's changelist manager, and each object version is
 * wrapped with the same session. Service states are translated to the portal's ChangeListState
 * values, and service exceptions are rethrown as runtime exceptions.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.portal.pcd.cr.IPcdChangeList;
import com.sap.portal.pcd.cr.IPcdObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.IObjectVersion;
import com.sap.tc.di.cr.crService.api.entities.links.IChangeListLink;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeListNotFoundException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.MissingAuthorizationException;
import com.sap.tc.di.cr.crService.api.states.EChangeListState;
import com.sap.tc.di.cr.crService.api.states.IState;
import com.sap.tc.di.cr.crService.api.team.ITeam;
import com.sap.tc.di.cr.crService.api.team.IUser;
import com.sap.tc.logging.Severity;
import com.sap.tc.pcd.srv.PcdService;
import com.torberel.portal.pcd.gl.PcdRuntimeException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class PcdChangeList implements IPcdChangeList
{
	private PcdChangeRecordingSession crSession;
	private IChangeListLink crChangelistLink;
	
	
	/**
	 * The locale is ignored; the link carries a single description.
	 */
	public String getDescription(Locale locale)
	{
		return crChangelistLink.getDescription();
	}


	IChangeListLink getChangelistLink()
	{
		return crChangelistLink;
	}


	public String getChangeListId()
	{
		return crChangelistLink.getChangeListKey().getKeyValue();
	}


	public String getNavigationUrl()
	{
		// No navigation URL is provided; callers always get null.
		return null;
	}


	/**
	 * The locale is not used; the link's name serves as the title.
	 */
	public String getTitle(Locale locale)
	{
		return crChangelistLink.getName();
	}


	public List<IPcdObjectVersion> getObjectVersions()
	{		
		try
		{
			// Read afresh from the changelist manager on every call. Each version is wrapped with
			// this changelist's session, in the order the manager returns them.
			Collection<IObjectVersion> objVersions = crSession.changelistManager.getObjectVersionsOfChangeList(crChangelistLink.getChangeListKey());
			List<IPcdObjectVersion> result = new ArrayList<IPcdObjectVersion>(objVersions.size());
			
			for (IObjectVersion objVersion : objVersions)
			{				
				result.add(new PcdObjectVersion(objVersion, crSession));
			}
			
			return result;
		}
		catch (ChangeListNotFoundException e)
		{
			// A changelist the manager no longer finds is reported as an IllegalStateException
			// with no message or cause.
			throw new IllegalStateException();
		}
		catch (ChangeRecordingException e)
		{
			throw new PcdRuntimeException("Unexpected error while getting object version of changelist " + getChangeListId(), e);
		}
	}


	public String getOwnerId()
	{
		IUser owner = crChangelistLink.getIOwner();
		
		// A team owner is reported by its first member's name, in the order the manager returns
		// members; an empty team would make next throw NoSuchElementException. If the member
		// lookup fails, the error is traced and the team name is returned instead.
		if (owner instanceof ITeam)
		{
			try
			{
				Collection<IUser> teamMembers = crSession.changelistManager.getTeamMembers(owner.getName());
				
				return teamMembers.iterator().next().getName();
			}
			catch (ChangeRecordingException e)
			{
				PcdService.LOCATION.traceThrowableT(Severity.ERROR, "Unable to retrieve change recording team members. Team name: " + owner.getName(), e);
				return owner.getName();
			}
		}
		else
		{
			return owner.getName();
		}
	}


	/**
	 * Maps from ChangeRecording Changelist state to proxy specific state.
	 */
	public ChangeListState getState()
	{
		IState state = crChangelistLink.getState();
		
		// ACTIVATED maps to CLOSED, while OPEN and ATTACHED keep their names. Any other state is
		// traced at debug level and returns null, so callers must handle a null state.
		if (state.equals(EChangeListState.OPEN))
			return ChangeListState.OPEN;
		else if (state.equals(EChangeListState.ACTIVATED))
			return ChangeListState.CLOSED;
		else if (state.equals(EChangeListState.ATTACHED))
			return ChangeListState.ATTACHED;
		
		if (PcdService.LOCATION.beDebug())
			PcdService.LOCATION.debugT("Illegal changelist state found. Changelist ID: " + getChangeListId() + ", State: " + state.toString());
		
		return null;
	}


	public Collection<String> getTransportRequestIds()
	{
		IState state = crChangelistLink.getState();
		
		// Only attached changelists yield transport request IDs, read from the full changelist.
		// For any other state the method returns null, not an empty collection.
		if (state.equals(EChangeListState.ATTACHED))
		{
			try
			{
				IChangeList changeList = crSession.changelistManager.readChangeList(crChangelistLink.getChangeListKey());
				return changeList.getChangeListInfo().getTransportRequestId();
			}
			catch (ChangeListNotFoundException e)
			{
				throw new PcdRuntimeException("PcdChangeList.getTransportRequestId() failed", e);
			} catch (MissingAuthorizationException e)
			{
				throw new PcdRuntimeException("PcdChangeList.getTransportRequestId() failed - operation not authorized", e);
			}
		}

		return null;

	}
	
	
	public boolean isDefault()
	{
		return crChangelistLink.isDefault();
	}


	/**
	 * Both references are stored as given, with no null check, and every getter dereferences the
	 * link.
	 */
	public PcdChangeList(IChangeListLink crChangelistLink, PcdChangeRecordingSession crSession)
	{
		this.crSession = crSession;
		this.crChangelistLink = crChangelistLink;
	}

}
