/*
 * User search criteria of type 0 that drop the everybody group, in any case, when a parent or
 * direct parent group is set.
 */
package com.torberel.portal.security.usermanagement;

public class WPSearchUser extends WPSearchPrincipal implements ISearchUserEx,ISearchUser
{

	/**
	* the everybody group is ignored
	*/
	public void setParentGroup(String gid)
	{
		if(!(gid==null || gid.equalsIgnoreCase("everybody")))
			_groupBag.addElement(gid,null,null);
	}

	public void setDirectParentGroup(String gid)
	{
		// Null clears the direct parent group, while everybody leaves the previous value
		// unchanged.
		if(gid == null)
		  directParentGroup = gid;
		else
			if(!(gid.equalsIgnoreCase("everybody")))
				directParentGroup = gid;
	}


	public int getType()
	{
		return 0;
	}


	public String[] getSearchKeys()
	{
		return getSearchKeys(0);
	}

}
