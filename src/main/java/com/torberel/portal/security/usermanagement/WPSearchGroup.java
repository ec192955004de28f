/*
 * Group search criteria of type 1, whose searchable keys are fetched from the persistence manager
 * for that type.
 */
package com.torberel.portal.security.usermanagement;

public class WPSearchGroup extends WPSearchPrincipal implements ISearchGroupEx,ISearchGroup
{

	public int getType()
	{
		return 1;
	}

	public String[] getSearchKeys()
	{
		return getSearchKeys(1);
	}

}
