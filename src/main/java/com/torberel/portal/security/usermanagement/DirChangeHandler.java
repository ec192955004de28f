/*
 * Listens for JNDI object change notifications, turns each added, removed, renamed or changed
 * entry into a named user-management event, and raises it with an id taken from the entry's name.
 * The integer mode chosen at construction picks the event names: 1 selects the group names, 0 the
 * user names, and any other value raises nothing. The id comes from parsing the binding name with
 * the event context's parser and stripping the attribute type from the most specific RDN.
 */
package com.torberel.portal.security.usermanagement;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class DirChangeHandler implements ObjectChangeListener
{
	private static final Logger logger = new Logger(Logger.MSG_WARN, "DirChangeHandler");
	

	/**
	 * Fixed at construction; it also indexes IRepository.TypeString in the log lines, so it must
	 * be a valid index there.
	 */
	private int _listenTo;


	public DirChangeHandler(int notificationObject)
	{
		_listenTo = notificationObject;
	}

	public void objectChanged(NamingEvent evt)
	{
		int evtType = evt.getType();
		String which = "";
		String changeType = null;
		String fromObject = "";
		String umEvent = null;
		boolean fireEvent = false;
		
		// product objects
		String pid;

		// JNDI gives added entries no old binding and removed entries no new one, so both names
		// are captured here before the switch chooses which to report.
		if (evt.getNewBinding() != null)
		{
			which = evt.getNewBinding().getName();
		}
		if (evt.getOldBinding() != null)
		{
			fromObject = evt.getOldBinding().getName();
		}
		switch (evtType)
		{
			case NamingEvent.OBJECT_ADDED :
				changeType = OBJECT_ADDED;
				if (_listenTo == 1)
				{
					umEvent = "didCreateGroup";
					fireEvent = true;
				}
				if (_listenTo == 0)
				{
					umEvent = "didCreateUser";
					fireEvent = true;
				}
				break;
				
			case NamingEvent.OBJECT_REMOVED :
				changeType = OBJECT_REMOVED;
				which = fromObject;
				if (_listenTo == 1)
				{
					umEvent = "didDeleteGroup";
					fireEvent = true;
				}
				if (_listenTo == 0)
				{
					umEvent = "didDeleteUser";
					fireEvent = true;
				}
				break;
				
			case NamingEvent.OBJECT_RENAMED :
				changeType = OBJECT_RENAMED;
				if (_listenTo == 1)
				{
					umEvent = "didDeleteGroup";
					fireEvent = true;
				}
				if (_listenTo == 0)
				{
					umEvent = "didRenameUser";
					fireEvent = true;
				}
				break;
				
			case NamingEvent.OBJECT_CHANGED :
				changeType = OBJECT_CHANGED;
				if (_listenTo == 1)
				{
					umEvent = "didUpdateGroup";
					fireEvent = true;
				}
				// no event is fired for changed users
				break;
				
			default :
				changeType = "unknown";
		}		

			
		// which starts as an empty string, so this test skips the call only if a binding returned
		// a null name; an unmatched mode or a changed user leaves fireEvent false.
		if (fireEvent && which != null)
		{
			pid = getIdFromDN(evt, which);
			((UMEventHandler)UMEventHandler.getInstance()).raiseEvent(umEvent,pid);
			logger.log(">>> fire event " + umEvent + " " + pid + " rdn=" + which + " from " + fromObject + " in "	+ IRepository.TypeString[_listenTo], Logger.MSG_INFO, "objectChanged");
		}
	}

	public void namingExceptionThrown(NamingExceptionEvent evt)
	{
		logger.log("Listener " + IRepository.TypeString[_listenTo] + " " + evt.getException(), Logger.MSG_ERR, "namingExceptionThrown");
	}


	/**
	 * extracts product Id from a DN
	 */
	protected String getIdFromDN(NamingEvent evt, String dn)
	{
		Name parsedGroupDN = null;
		String id = null;
		try
		{
			// A parse failure is logged and null is returned, and objectChanged passes that null
			// id on to raiseEvent.
			NameParser parser = evt.getEventContext().getNameParser("");
			parsedGroupDN = parser.parse(dn);
			id = getIdFromDN(parsedGroupDN);
		}
		catch (NamingException e)
		{
			logger.log("DirChangeHandler Exception while parsing dn " + dn + e, Logger.MSG_ERR, "getIdFromDn");
		}
		return id;
	}

	/**
	* extracts product Id from a DN
	*/
	protected String getIdFromDN(Name dn)
	{
		// In LDAP name ordering the last index is the leftmost RDN, so the Name must be non-empty;
		// e.g. cn=admins,ou=groups,o=corp gives cn=admins and then admins, and without '=' indexOf
		// is -1 and the whole RDN is kept.
		String id = dn.get(dn.size() - 1);
		// delete up to and including '='
		id = id.substring(id.indexOf("=") + 1);
		return id;
	}


	private static final String OBJECT_ADDED = "OBJECT_ADDED";
	private static final String OBJECT_REMOVED  = "OBJECT_REMOVED";
	private static final String OBJECT_RENAMED  = "OBJECT_RENAMED";
	private static final String OBJECT_CHANGED = "OBJECT_CHANGED";
	
}
