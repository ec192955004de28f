package com.torberel.portal.security.usermanagement;

import com.sap.security.api.IUserAccountSearchFilter;
import com.sap.security.api.IUserSearchFilter;
import com.sap.security.api.UMException;
import com.sap.security.api.ume.PopulateAttributes;
import com.sap.security.core.InternalUMFactory;
import com.sap.security.core.util.IUMTrace;

import java.util.Vector;

/**
 * The Class SearchUser50_Impl.
 */
public class SearchUser50_Impl extends SearchPrincipal50_Impl
	implements ISearchUser
{
	/** The Constant VERSIONSTRING. */
	public static final String VERSIONSTRING=
		"$Id: //shared_tc/com.sapall.security/701_SP_COR/src/_core_ep5/java/com/torberel/portal/security/usermanagement/SearchUser50_Impl.java#1 $ from $DateTime: 2007/10/02 13:28:20 $ ($Change: 23063 $)";
	
	/** The Constant UID_PK. */
	private static final String UID_PK=   "uid";
	
	/** The Constant CN_PK. */
	private static final String CN_PK=    "cn";
	
	private static IUMTrace mTrace = InternalUMFactory.getTrace(VERSIONSTRING);
	
	/** The EP5 user attributes. */
	public static String[] EP5_USER_ATTRIBUTES=
	{
		"description","displayname","displayid", "firstname", "lastname","salutation","title","company","department","position","preferredlanguage","currency",
		"email","telephone","mobile","fax","streetaddress","city","zip","pobox","country","state","dateformat","locale","timezone","accessibilitylevel"
		};
	
		/** The user account filter. */
		protected IUserAccountSearchFilter userAccountFilter=null;
		
	/**
	 * The Constructor.
	 * 
	 * @throws UserManagementException the user management exception
	 */
	public SearchUser50_Impl() throws UserManagementException
	{
		super();
		try
		{
			super.searchFilter = com.sap.security.api.UMFactory.getUserFactory().getUserSearchFilter();
			userAccountFilter=com.sap.security.api.UMFactory.getUserAccountFactory().getUserAccountSearchFilter();
		}catch(UMException ume)
		{
			mTrace.infoT("SearchUser50_Impl",ume);
			throw new UserManagementException(ume.getMessage());
		}
	}
	
	/**
	 * Sets the values for key. A value containing "*" or "?" switches to a wildcard search.
	 * 
	 * @param namespace the attribute namespace
	 * @param attributeName the attribute name
	 * @param values the values
	 */
	public void setValuesForKey(String namespace, String attributeName, String[] values) 
	{
		if(attributeName!=null)
		{
			int _op=0;
			// The operator starts at 0 and becomes 1 once a value holds "*" or "?". It is never
			// reset, so every later value is also set with operator 1.
			if (attributeName.equalsIgnoreCase("displayid")) { 
				// Only the first element is checked for null. A null at a later index throws
				// NullPointerException on indexOf.
				if (values!=null && values.length > 0 && values[0] != null) {			
					for(int i=0; i< values.length; i++)
					{
						String _value = values[i];
						if(_value.indexOf("*") != -1 || _value.indexOf("?") != -1){
							_op = 1;
						}
						// The portal name "displayid" is stored in the user search filter as
						// "uniquename". Each value is set in turn on the same attribute.
						super.searchFilter.setSearchAttribute(namespace, "uniquename", _value, _op, false);
					}
				}
			}
			// This is an else-if, so a "displayid" key does not reach the else branch below.
			else if (attributeName.equalsIgnoreCase("uid") || attributeName.equalsIgnoreCase("cn")) {
				if (values!=null && values.length > 0 && values[0] != null) {			
					for(int i=0; i< values.length; i++)
					{
						String _value = values[i];
						if(_value.indexOf("*") != -1 || _value.indexOf("?") != -1){
							_op = 1;
						}
						// "uid" and "cn" go to the account filter as the logon ID rather than to
						// the user filter.
						userAccountFilter.setLogonUid(_value, _op, false);
					}
				}
			}
			else {
				// No null or empty check is made here. A null values array throws
				// NullPointerException, while an empty array sets nothing.
				for(int i=0; i< values.length; i++)
				{
					String _value = values[i];
					if(_value.indexOf("*") != -1 || _value.indexOf("?") != -1){
						_op = 1;
					}
					super.searchFilter.setSearchAttribute(namespace, attributeName, _value, _op, false);
				}			
			}
		}
	}

	/**
	 * Sets the values for key.
	 * 
	 * @param attributeName the new values for key
	 * @param value the value
	 */
	public void setValuesForKey(String attributeName, String[] value) 
	{
		// This overload always uses the core user management namespace.
		this.setValuesForKey("com.sap.security.core.usermanagement", attributeName, value);
	}
	
	public void setId(String id)
	{
		int _op=0;
		String _value = id;
		// A null id throws NullPointerException here, before the account filter is touched.
		if(_value.indexOf("*") != -1 || _value.indexOf("?") != -1){
			_op = 1;
		}
		userAccountFilter.setLogonUid(id,_op, false);
	}
	

	public String getId() 
	{
		return userAccountFilter.getLogonUid();
	}

	/**
	 * Gets the search filter.
	 * 
	 * @return the search filter
	 */
	IUserSearchFilter getSearchFilter()
	{
		return (IUserSearchFilter)super.searchFilter;
	}
	
	/**
	 * Gets the account search filter.
	 * 
	 * @return the account search filter
	 */
	IUserAccountSearchFilter getAccountSearchFilter()
	{
		return userAccountFilter;
	}
	
	/**
	 * Sets the direct role.
	 * 
	 * @param role the new direct role
	 */
	public void setDirectRole(String role)
	{
		// A role ID that cannot be converted is used unchanged, so portal and UME role IDs are
		// both accepted.
		String umeRoleID=utils.convertPortalIDintoUMEID(role,2);
		if( umeRoleID == null )
			umeRoleID=role;
		int _op=0;
		if(  umeRoleID.indexOf("*") != -1 ||  umeRoleID.indexOf("?") != -1)
			_op = 1;
		// The role is searched as the DIRECT_PARENT_ROLE attribute, with operator 1 when it
		// contains a wildcard.
		super.searchFilter.setSearchAttribute("com.sap.security.core.usermanagement","DIRECT_PARENT_ROLE", umeRoleID,_op, false);
	}
	
	public String[] getResultValueForKey(String portalId, String attributeName) 
	{
		final String METHOD_NAME = "SearchUser:getResultValueForKey";
		String result[]=null;
		String searchAttribute = attributeName;
		// A "displayid" request is answered from the "uniquename" attribute, matching how
		// setValuesForKey stores it.
		if (attributeName.equalsIgnoreCase("displayid")) {
			 searchAttribute = "uniquename";
		} 	
		
		// A value is returned only when the attribute was asked for and the ID is among the result
		// principals. Otherwise the result is null.
		if(super.returningAttributes!=null && super.returningAttributes.contains(searchAttribute)
			&& super.resultPrincipals!=null && super.resultPrincipals.contains(portalId))
		{
			try
			{
				// An ID that cannot be converted skips the lookup, and result stays null.
				String umeID=utils.convertPortalIDintoUMEID(portalId,0);
				if( umeID != null )
				{
					com.sap.security.api.IUserFactory pFactory=com.sap.security.api.UMFactory.getUserFactory();
					com.sap.security.api.IUser umePrincipal=null;
					PopulateAttributes pAttr=new PopulateAttributes();
					if(super.returningAttributes != null) {
						for (int i=0; i< super.returningAttributes.size();i++) {
							// The user is loaded with every requested attribute populated, with
							// "displayid" mapped to "uniquename", so later lookups come from this
							// one fetch.
							if (((String)super.returningAttributes.elementAt(i)).equalsIgnoreCase("displayid")) {
								pAttr.addAttribute("com.sap.security.core.usermanagement", "uniquename");
							}
							else {
								pAttr.addAttribute("com.sap.security.core.usermanagement", (String)super.returningAttributes.elementAt(i));
							}
						}
						umePrincipal = pFactory.getUser(umeID,pAttr);
					}
					else {
						umePrincipal = pFactory.getUser(umeID);							
					}
					
					// "displayname" goes through getDisplayName and is wrapped in a one-element
					// array.
					if (attributeName.equalsIgnoreCase("displayname"))
					{
						String dispName = umePrincipal.getDisplayName();
						String[] sa = { dispName };
						result = sa;
					}
					else 
					{
						result=umePrincipal.getAttribute("com.sap.security.core.usermanagement", searchAttribute);
					}					
				}
			}
			catch(UMException ume)
			{
				// On a lookup failure the error is traced and the method falls through, returning
				// whatever result was set, normally null.
				traceError(portalId, attributeName, 0, result, ume, METHOD_NAME);
			}
			traceInfo(portalId, attributeName, 0, result, null, METHOD_NAME);
			return result;
		}

		traceInfo(portalId, attributeName, 0, result, null, METHOD_NAME);
		return null;
	}
	
	public String[] getResultKeys(String portalUserID)
	{
		if(super.resultPrincipals!=null
			&& super.resultPrincipals.contains(portalUserID))
		{
			try
			{
				// The ID is passed straight to getUserByLogonID with no portal-to-UME conversion,
				// unlike getResultValueForKey.
				com.sap.security.api.IUser umeUser=com.sap.security.api.UMFactory.getUserFactory().getUserByLogonID(portalUserID);
				String userAttributes[]=umeUser.getAttributeNames("com.sap.security.core.usermanagement");
				Vector rkeys= new  Vector(); 
				int i;
				for(i=0;i<userAttributes.length;i++)
				{
					// Only attributes that were also requested are kept; none when no returning
					// attributes were set.
					if(super.returningAttributes!=null && super.returningAttributes.contains(userAttributes[i]))
						rkeys.add(userAttributes[i]);
				}
				return (String[])rkeys.toArray(new String[rkeys.size()]);
			}catch(UMException ume)
			{
				// On failure the error is traced only, and null is returned.
				mTrace.infoT("getResultKeys",portalUserID,ume);
			}
		}
		return null;
	}

	public String toString() 
	{
		StringBuffer buf=new StringBuffer();
		buf.append(super.toString());
		// Account filter criteria are appended only when some are set.
		if(!userAccountFilter.isEmpty()){
			String newLine=System.getProperty("line.separator");
			buf.append(newLine).append("UserAcoountSearchFilter").append(userAccountFilter).append(newLine);
		}

		return buf.toString();
	}
}
