/*
 * Specialises the principal search for roles. The constructor installs the factory's role search
 * filter, so the shared filter can be cast to `IRoleSearchFilter`. Ids are searched by their
 * prefixed unique name, and found roles are refetched through the role factory to answer attribute
 * and key lookups. All parent-group, role and direct-role criteria throw
 * `UnsupportedOperationException`, because they are not supported for role searches.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IRoleSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.ume.PopulateAttributes;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

public class SearchRole50_Impl extends SearchPrincipal50_Impl implements ISearchRole
{

	/** The version string of the class                   */
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/SearchRole50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";

	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Create instance of SearchRole50_Impl.
	 * @throws UserManagementException
	 */
	public SearchRole50_Impl() throws UserManagementException
	{
		try
		{
			super.searchFilter = (com.sap.security.api.UMFactory.getRoleFactory()).getRoleSearchFilter();
		}
		catch (UMException ume)
		{
			mTrace.infoT("SearchRole50_Impl", ume);
			throw new UserManagementException(ume.getMessage());
		}
	}

	/**
	 * Follows the inherited lookup with the principal type fixed to 2 and the role factory doing
	 * the fetch. Unlike the base version, the three miss cases return null without writing a
	 * trace.
	 */
	public String[] getResultValueForKey(String portalId, String attributeName)
	{
		final String METHOD_NAME = "SearchRole:getResultValueForKey";
		String searchAttribute = attributeName;
		String[] result = null;

		if (attributeName.equalsIgnoreCase("displayid"))
		{
			searchAttribute = "uniquename";
		}
		if (super.returningAttributes != null && super.returningAttributes.contains(searchAttribute))
		{
			if (super.resultPrincipals != null)
			{
				if (super.resultPrincipals.contains(portalId))
				{
					try
					{
						//search again
						String umeID = utils.convertPortalIDintoUMEID(portalId, 2);
						if (umeID != null)
						{
							com.sap.security.api.IRoleFactory rFactory = com.sap.security.api.UMFactory.getRoleFactory();
							com.sap.security.api.IRole umePrincipal = null;

							PopulateAttributes pAttr = new PopulateAttributes();
							if (super.returningAttributes != null)
							{
								for (int i = 0; i < super.returningAttributes.size(); i++)
								{
									if (((String) super.returningAttributes.elementAt(i)).equalsIgnoreCase("displayid"))
									{
										pAttr.addAttribute("com.sap.security.core.usermanagement", "uniquename");
									}
									else
									{
										pAttr.addAttribute(
											"com.sap.security.core.usermanagement",
											(String) super.returningAttributes.elementAt(i));
									}
								}
								umePrincipal = rFactory.getRole(umeID, (AttributeList) pAttr);

							}
							else
							{
								umePrincipal = rFactory.getRole(umeID);
							}

							if (attributeName.equalsIgnoreCase("displayid")
								|| attributeName.equalsIgnoreCase("displayname"))
							{
								String dispName = umePrincipal.getDisplayName();
								String[] sa = { dispName };
								result = sa;
							}
							else
							{
								result =
									umePrincipal.getAttribute(
										"com.sap.security.core.usermanagement",
										searchAttribute);
							}
						}
					}
					catch (UMException ume)
					{
						// The role is then reported with a null result by both traces that follow.
						traceError(
							portalId,
							attributeName,
							2,
							result,
							ume,
							"SearchRole:getResultValueForKey");
					}
					traceInfo(
						portalId,
						attributeName,
						2,
						result,
						null,
						"SearchRole:getResultValueForKey");

					return result;
				}
				else
				{
					// there is no such a portalID in the resultset
					return null;
				}
			}
			else
			{
				// there is no resultset
				return null;
			}
		}
		else
		{
			// there is no such a storedAttribute in the returningAttributes vector
			return null;
		}
	}

	/**
	 * Returns the names of the role's attributes that are also registered as returning attributes,
	 * in the role's own order, using exact case-sensitive matching. It returns null if the id is
	 * not a result, no returning attributes are set, or the role cannot be read.
	 */
	public String[] getResultKeys(String portalRoleID)
	{
		if (super.resultPrincipals != null)
		{
			if (super.resultPrincipals.contains(portalRoleID))
			{
				com.sap.security.api.IRoleFactory rFactory = com.sap.security.api.UMFactory.getRoleFactory();

				try
				{
					String uniqueNameOfRole = null;

					// Ids that already carry the tag are used as they are, so prefixing is never
					// applied twice.
					if (portalRoleID.startsWith(RoleFactory.getEp5PcdTag()))
					{
						uniqueNameOfRole = portalRoleID;
					}
					else
					{
						uniqueNameOfRole = RoleFactory.getEp5PcdPrefix() + portalRoleID;
					}

					String[] roleAttributes =
						((IPrincipal) rFactory.getRoleByUniqueName(uniqueNameOfRole))
							.getAttributeNames("com.sap.security.core.usermanagement");
					if (super.returningAttributes != null && roleAttributes != null)
					{
						Vector rKeys = new Vector();

						for (int i = 0; i < roleAttributes.length; i++)
						{
							if (super.returningAttributes.contains(roleAttributes[i]))
							{
								rKeys.add(roleAttributes[i]);
							}
						}
						return (String[]) rKeys.toArray(new String[rKeys.size()]);
					}
					else
						return null;
				}
				catch (UMException ume)
				{
					mTrace.infoT("getResultKeys", portalRoleID, ume);
					return null;
				}
			}
			else
			{
				// there is no such a portalID in the resultset
				return null;
			}
		}
		else
		{
			// there is no resultset
			return null;
		}
	}

	/**
	 * Gets the  searchfilter.
	 * @return the searchfilter
	 */
	protected IRoleSearchFilter getSearchFilter()
	{
		return (IRoleSearchFilter) super.searchFilter;
	}

	/**
	 * The wildcard check runs on the caller's id before prefixing. For example "myrole*" is sent
	 * with operator 1 as the prefix followed by "myrole*". `id` must be non-null.
	 */
	public void setId(String id)
	{
		int op = 0;
		String value = id;

		if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
		{
			op = 1;
		}
		// role ids are searched by their PCD unique name
		if (!value.startsWith(RoleFactory.getEp5PcdTag()))
		{
			StringBuffer buf = new StringBuffer(RoleFactory.getEp5PcdPrefix());
			buf.append(id);
			value = buf.toString();

		}
		getSearchFilter().setUniqueName(value, op, false);
	}

	/**
	 * Returns the value as stored in the filter, so it includes the prefix added by `setId`.
	 */
	public String getId()
	{
		return getSearchFilter().getUniqueName();
	}

	/**
	 * Each of these overrides rejects the inherited criterion outright rather than adding a
	 * condition to the filter.
	 */
	public void setRole(String role)
	{
		throw new UnsupportedOperationException("Method setRole() not supported.");
	}

	public void setGroup(String group)
	{
		throw new UnsupportedOperationException("Method setGroup() not supported.");
	}

	public void setParentGroup(String group)
	{
		throw new UnsupportedOperationException("Method setParentGroup() not supported.");
	}

	public void setDirectParentGroup(String group)
	{
		throw new UnsupportedOperationException("Method setDirectParentGroup() not supported.");
	}

	public String getDirectParentGroup()
	{
		throw new UnsupportedOperationException("Method getDirectParentGroup() not supported.");
	}

	public String getParentGroup()
	{
		throw new UnsupportedOperationException("Method getParentGroup() not supported.");
	}

	/**
	 * Specifies the without sub roles.
	 * @param directRole
	 */
	public void setDirectRole(String directRole)
	{
		throw new UnsupportedOperationException("Method setDirectRole() not supported.");
	}

}
