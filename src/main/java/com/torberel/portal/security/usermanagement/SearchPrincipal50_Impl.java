/*
 * Builds principal searches against the user-management search filter and reads back the results.
 * Callers set criteria through the setters, each adding one attribute condition to `searchFilter`
 * with an exact or wildcard operator. After a search, `setSearchResults` and
 * `setSearchResultState` record the found portal ids and the outcome. `getResultValueForKey` then
 * refetches a found principal to read one of the attributes registered through
 * `setReturningAttributes`. The filter, the two result vectors and the state are shared by all
 * methods, and `clear()` resets every one of them; subclasses must assign `searchFilter` before
 * any setter runs.
 */
package com.torberel.portal.security.usermanagement;

import com.sap.security.api.AttributeList;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IPrincipalFactory;
import com.sap.security.api.IPrincipalSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.ume.PopulateAttributes;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

public abstract class SearchPrincipal50_Impl implements ISearchUMPrincipal
{
	public final static String VERSIONSTRING = "$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/SearchPrincipal50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	/**
	 * Supplied by the subclass constructor; every criteria setter and getter dereferences it.
	 */
	protected IPrincipalSearchFilter searchFilter = null;
	/**
	 * Portal ids of found principals, appended by `setSearchResults`; lookups only answer for ids
	 * in this list.
	 */
	protected Vector resultPrincipals = null;
	/**
	 * Attribute names to read from results, stored after mapping "displayid" to "uniquename".
	 */
	protected Vector returningAttributes = null;
	protected static final Utils utils = new Utils();
	/**
	 * Zero means the last search succeeded; `getSearchResult` reports any other value as 1.
	 */
	protected int searchResultState = 0;

	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);

	/**
	 * Adds one condition per value on the same attribute. "displayid" is matched
	 * case-insensitively and searched as "uniquename". `values` and each element must be non-null.
	 */
	public void setValuesForKey(String key, String[] values)
	{
		String searchAttribute = key;
		if (key != null && key.equalsIgnoreCase("displayid"))
		{
			searchAttribute = "uniquename";
		}

		for (int i = 0; i < values.length; i++)
		{
			String value = values[i];
			// Operator 0 is an exact match; for example "adm*" contains a wildcard and is sent
			// with operator 1.
			int op = 0;

			// wildcards switch from an exact match to a pattern match
			if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
			{
				op = 1;
			}

			searchFilter.setSearchAttribute("com.sap.security.core.usermanagement", searchAttribute, value, op, false);
		}
	}

	/**
	 * Flattens the attribute names of every namespace into one array, keeping duplicates across
	 * namespaces. It returns an empty array when nothing is set.
	 */
	public String[] getSearchKeys()
	{
		Vector keys = new Vector();

		String[] namespaces = searchFilter.getSearchNamespaces();
		if (namespaces != null)
		{
			for (int i = 0; i < namespaces.length; i++)
			{
				String[] attributeNames = searchFilter.getSearchAttributeNames(namespaces[i]);
				if (attributeNames != null)
				{
					for (int j = 0; j < attributeNames.length; j++)
					{
						keys.add(attributeNames[j]);
					}
				}
			}
		}
		return (String[]) keys.toArray(new String[keys.size()]);
	}

	public void setRole(String role)
	{
		// Type 2 selects role conversion. When the id cannot be converted, the raw input is
		// searched instead, so an id that is already in native form still works.
		String umeRoleID = utils.convertPortalIDintoUMEID(role, 2);
		if (umeRoleID == null)
		{
			umeRoleID = role;
		}

		int op = 0;
		String value = umeRoleID;

		if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
		{
			op = 1;
		}
		searchFilter.setSearchAttribute("com.sap.security.core.usermanagement", "PARENT_ROLE", value, op, false);
	}

	/**
	 * Searching by group means searching by parent group, not direct membership.
	 */
	public void setGroup(String group)
	{
		setParentGroup(group);
	}

	public void setParentGroup(String group)
	{
		// Type 1 selects group conversion, with the same fallback to the raw id as in `setRole`.
		String umeGroupID = utils.convertPortalIDintoUMEID(group, 1);
		if (umeGroupID == null)
		{
			umeGroupID = group;
		}

		int op = 0;
		String value = umeGroupID;

		if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
		{
			op = 1;
		}
		searchFilter.setSearchAttribute("com.sap.security.core.usermanagement", "PARENT_GROUP", value, op, false);
	}

	public void setDirectParentGroup(String group)
	{
		String umeGroupID = utils.convertPortalIDintoUMEID(group, 1);
		if (umeGroupID == null)
		{
			umeGroupID = group;
		}

		int op = 0;
		String value = umeGroupID;

		if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
		{
			op = 1;
		}
		searchFilter.setSearchAttribute("com.sap.security.core.usermanagement", "DIRECT_PARENT_GROUP", value, op, false);
	}

	/**
	 * Returns only the first value registered for the condition, even if several were set.
	 */
	public String getDirectParentGroup()
	{
		return searchFilter.getSearchAttributes("com.sap.security.core.usermanagement", "DIRECT_PARENT_GROUP")[0];
	}

	public String getParentGroup()
	{
		return searchFilter.getSearchAttributes("com.sap.security.core.usermanagement", "PARENT_GROUP")[0];
	}

	/**
	 * Empties the vectors but keeps them allocated, so later appends reuse the same objects.
	 */
	public void clear()
	{
		searchFilter.clear();
		if (resultPrincipals != null)
			resultPrincipals.clear();
		if (returningAttributes != null)
			returningAttributes.clear();
		searchResultState = 0;
	}

	/**
	 * set portal-userid
	 * @param id specifies the portal user id.
	 */
	public abstract void setId(String id);

	/**
	 * get portal-userid
	 */
	public abstract String getId();

	/**
	 * get search results
	 * @return portal-uniquenames of the search results will be returned
	 */
	public String[] getResultPrincipals()
	{
		// This throws NullPointerException if no results were set.
		return (String[]) resultPrincipals.toArray(new String[resultPrincipals.size()]);
	}

	/**
	 * Appends to the attributes already registered instead of replacing them. A null or empty
	 * array still allocates the vector, so `getReturningAttributes` then returns an empty array
	 * rather than null.
	 */
	public void setReturningAttributes(String[] attributes)
	{
		if (returningAttributes == null)
			returningAttributes = new Vector();
		if (attributes != null && attributes.length > 0)
		{
			for (int i = 0; i < attributes.length; i++)
			{
				if (attributes[i].equalsIgnoreCase("displayid"))
				{
					returningAttributes.add("uniquename");
				}
				else
				{
					returningAttributes.add(attributes[i]);
				}
			}
		}
	}

	/**
	 * get the attributes that will be read from the search results.
	 * @return array of attribute names
	 */
	public String[] getReturningAttributes()
	{
		if (returningAttributes == null)
			return null;
		return (String[]) returningAttributes.toArray(new String[returningAttributes.size()]);
	}

	/**
	 * Any value other than 1 falls back to method 0; for example 7 becomes 0.
	 */
	public void setSearchMethod(int method)
	{
		switch (method)
		{
			case 0 :
				searchFilter.setSearchMethod(0);
				break;
			case 1 :
				searchFilter.setSearchMethod(1);
				break;
			default :
				searchFilter.setSearchMethod(0);
				break;
		}
	}

	/**
	 * Collapses the stored state to two values; for example a state of 5 is reported as 1.
	 */
	public int getSearchResult()
	{
		int rc = 0;
		switch (searchResultState)
		{
			case 0 :
				rc = 0;
				break;
			default :
				rc = 1;
				break;
		}
		return rc;
	}

	public void setSearchResults(String[] results)
	{
		if (resultPrincipals == null)
		{
			resultPrincipals = new Vector();
		}
		// Non-empty input is appended to earlier results. Null or empty input discards all earlier
		// results and leaves the list empty.
		if (results != null && results.length > 0)
		{
			for (int i = 0; i < results.length; i++)
			{
				resultPrincipals.add(results[i]);
			}
		}
		else
		{
			resultPrincipals.clear();
		}
	}

	/**
	 * get res-value
	 * @param portalId uniquename of found user/role/group
	 * @param attributeName used key in  method setValuesForKey
	 * @return value of the attribute.
	 */
	public abstract String[] getResultValueForKey(String portalId, String attributeName);

	/**
	 * get res-key
	 * @param portalId uniquename of found user/role/group
	 * @return attribute keys of the search result
	 */
	public abstract String[] getResultKeys(String portalId);

	/**
	 * Specifies the without sub roles.
	 * @param directRole
	 */
	public abstract void setDirectRole(String directRole);

	/**
	 * specifies the portal name of user/group/role. A parameter which may or may
	 * not contain wildcards.
	 * @param displayName specifies the new name
	 */
	public void setDisplayName(String displayName)
	{
		int op = 0;
		String value = displayName;

		if (value.indexOf("*") != -1 || value.indexOf("?") != -1)
		{
			op = 1;
		}

		// The same wildcard rule as the attribute setters applies; `displayName` must be non-null.
		searchFilter.setDisplayName(value, op, false);
	}

	/**
	 * Get the display name from the search filter.
	 * @return display name
	 */
	public String getDisplayName()
	{
		return searchFilter.getDisplayName();
	}

	/**
	 * get res-value
	 * @param portalId uniquename of found user/role/group
	 * @param attributeName used key in  method setValuesForKey
	 * @param principalType type of the found user/group/role
	 * @return value of the attribute.
	 */
	protected String[] getResultValueForKey(String portalId, String attributeName, int principalType)
	{
		final String METHOD_NAME = "SearchPrincipal:getResultValueForKey";
		String searchAttribute = attributeName;
		String[] result = null;

		if (attributeName.equalsIgnoreCase("displayid"))
		{
			searchAttribute = "uniquename";
		}
		// "displayname" passes this check only if it was itself registered as a returning
		// attribute.
		if (returningAttributes != null && returningAttributes.contains(searchAttribute))
		{
			if (resultPrincipals != null)
			{
				if (resultPrincipals.contains(portalId))
				{
					try
					{
						//search again
						String umeID = utils.convertPortalIDintoUMEID(portalId, principalType);
						// An id that cannot be converted leaves the result null without contacting
						// the factory.
						if (umeID != null)
						{
							IPrincipalFactory pFactory = com.sap.security.api.UMFactory.getPrincipalFactory();
							IPrincipal umePrincipal = null;
							PopulateAttributes pAttr = new PopulateAttributes();
							if (returningAttributes != null)
							{
								for (int i = 0; i < returningAttributes.size(); i++)
								{
									if (((String) returningAttributes.elementAt(i)).equalsIgnoreCase("displayid"))
									{
										pAttr.addAttribute("com.sap.security.core.usermanagement", "uniquename");
									}
									else
									{
										pAttr.addAttribute(
											"com.sap.security.core.usermanagement",
											(String) returningAttributes.elementAt(i));
									}
								}
								umePrincipal = pFactory.getPrincipal(umeID, (AttributeList) pAttr);

							}
							else
							{
								umePrincipal = pFactory.getPrincipal(umeID);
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
						// On a lookup failure the result stays null and both the error trace and
						// the info trace below are written.
						traceError(
							portalId,
							attributeName,
							principalType,
							result,
							ume,
							"SearchPrincipal:getResultValueForKey");
					}
					traceInfo(
						portalId,
						attributeName,
						principalType,
						result,
						null,
						"SearchPrincipal:getResultValueForKey");

					return result;
				}
				else
				{
					traceInfo(
						portalId,
						attributeName,
						principalType,
						result,
						null,
						"SearchPrincipal:getResultValueForKey");
					// there is no such a portalID in the resultset
					return result;
				}
			}
			else
			{
				traceInfo(
					portalId,
					attributeName,
					principalType,
					result,
					null,
					"SearchPrincipal:getResultValueForKey");
				// there is no result set
				return result;
			}
		}
		else
		{
			traceInfo(portalId, attributeName, principalType, result, null, "SearchPrincipal:getResultValueForKey");
			// there is no such a storedAttribute in the returningAttributes vector
			return result;
		}
	}

	/**
	 * Builds the message only when info tracing is on. Each value is quoted; for example {"a","b"}
	 * appends `a" "b" ` after `values: "`.
	 */
	public void traceInfo(
		String portalId,
		String attributeName,
		int principalType,
		String[] values,
		Throwable ume,
		String methodName)
	{
		if (mTrace.beInfo())
		{
			StringBuffer buf = new StringBuffer();
			buf.append("PortalId: \"");
			buf.append((portalId != null ? portalId : ""));
			buf.append("\" Attribute: \"");
			buf.append((attributeName != null ? attributeName : ""));
			buf.append("\" PrincipalType: ");
			buf.append(principalType);
			buf.append("\" values: \"");
			if (values != null)
			{
				for (int i = 0; i < values.length; i++)
				{
					buf.append(values[i]);
					buf.append("\" ");
					if (i < values.length - 1)
						buf.append("\"");
				}
			}

			if (ume != null)
				mTrace.infoT(methodName, buf.toString(), ume);
			else
				mTrace.infoT(methodName, buf.toString());
		}
	}
	/**
	 * Always builds the message regardless of trace level, and writes it at info level. Without a
	 * throwable the values are handed to the tracer as arguments instead of being appended to the
	 * text.
	 */
	public void traceError(
		String portalId,
		String attributeName,
		int principalType,
		String[] values,
		Throwable ume,
		String methodName)
	{
		StringBuffer buf = new StringBuffer();
		buf.append("PortalId: \"");
		buf.append((portalId != null ? portalId : ""));
		buf.append("\" Attribute: \"");
		buf.append((attributeName != null ? attributeName : ""));
		buf.append("\" PrincipalType: ");
		buf.append(principalType);
		buf.append("\" values: \"");
		if (ume == null)
		{
			mTrace.infoT(methodName, buf.toString(), values);
		}
		else
		{
			if (values != null)
			{
				for (int i = 0; i < values.length; i++)
				{
					buf.append(values[i]);
					buf.append("\" ");
					if (i < values.length - 1)
						buf.append("\"");
				}
			}
			mTrace.infoT(methodName, buf.toString(), ume);
		}
	}

	public void setSearchResultState(int searchResultState)
	{
		this.searchResultState = searchResultState;
	}

	public int getSearchResultState()
	{
		return searchResultState;
	}

	/**
	 * Lists the filter, then the result ids and returning attributes space-separated, each section
	 * on its own line using the platform line separator.
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		String newLine = System.getProperty("line.separator");
		buf.append("Searchfilter").append(newLine).append(searchFilter);
		buf.append(newLine);
		buf.append("resultPrincipals").append(newLine);
		if (resultPrincipals != null && resultPrincipals.size() > 0)
		{
			for (int i = 0; i < resultPrincipals.size(); i++)
			{
				buf.append(resultPrincipals.elementAt(i)).append(" ");
			}
		}
		buf.append(newLine);
		buf.append("ReturningAttributes").append(newLine);
		if (returningAttributes != null && returningAttributes.size() > 0)
		{
			for (int i = 0; i < returningAttributes.size(); i++)
			{
				buf.append(returningAttributes.elementAt(i)).append(" ");
			}
		}
		buf.append(newLine);
		return buf.toString();
	}

}
