/*
 * Role search criteria of type 2, whose searchable keys are fetched for that type, plus a display
 * name kept apart from the data bags.
 */
package com.torberel.portal.security.usermanagement;

public class WPSearchRole extends WPSearchPrincipal implements ISearchRole, ISearchRoleEx
{
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPSearchRole");

	protected	String      _displayName = null;

	public WPSearchRole()
	{
		super();
	}

	public void setDisplayName(String name)
	{
	   _displayName = name;
	}

	public String getDisplayName()
	{
       return _displayName;
	}

	public int getType()
	{
		return 2;
	}

	public String[] getSearchKeys()
	{
		return getSearchKeys(2);
	}

}
