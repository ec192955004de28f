/*
 * Holds the criteria and results of a principal search in four data bags: roles, parent groups,
 * attributes keyed by namespace, and results. Role and group ids are stored as entry names with no
 * keys, and getRole and getParentGroup return the first one. Attribute setters without a namespace
 * use the ns_default property read in the constructor. Subclasses supply the principal type, which
 * getSearchKeys(int) passes to the persistence manager to list the searchable attributes.
 */
package com.torberel.portal.security.usermanagement;

import java.io.IOException;
import java.util.Set;

public abstract class WPSearchPrincipal implements ISearchUMPrincipal
{
	private static final Logger logger = new Logger(Logger.MSG_WARN, "WPSearchPrincipal");

	protected WPDataBag _roleBag;
	protected WPDataBag _groupBag;
	protected WPDataBag _nameSpaceDataBag;
	protected WPDataBag _resultDataBag;
	/**
	 * Default namespace from the ns_default property; it stays null if the properties cannot be
	 * read.
	 */
	private String      property_mapper = null;

	protected String    directParentGroup = null;
	protected String    directRole = null;
  protected String[]  returningAttributes = null;
	protected int       searchMethod = 0;
	protected int				searchResult = 0;

	protected UserPersistenceManager upm =null;


	//-------- constructor --------//
	public WPSearchPrincipal()
	{
		_roleBag = new WPDataBag();
		_groupBag = new WPDataBag();
		_nameSpaceDataBag = new WPDataBag();
		_resultDataBag = new WPDataBag();
		upm = UserPersistenceManager.getInstance();

		try {
			property_mapper = Parameters.getProperties().getProperty("ns_default");
		}
		catch(java.io.IOException ex)
		{
			logger.log("IOException: could not read ns_default", Logger.MSG_WARN);
		}

	}

	/**
	* Has to be implemented by every subclass
	*/
	public abstract int getType();

	/**
	* set value to a attribute
	*/
	public void setValuesForKey(String namespace, String key, String[] value)
	{
		_nameSpaceDataBag.addElement(namespace, key, value);
	}

	/**
	* set value to a attribute in the default namespace
	*/
	public void setValuesForKey(String key, String[] value)
	{
		// Goes to the ns_default namespace; if that property was not read, the namespace passed on
		// is null.
		setValuesForKey(property_mapper,key,value);
	}

	public int getSearchMethod()
	{
	   return searchMethod;
	}

	//security param
	public void setRole(String rid)
	{
		_roleBag.addElement(rid,null,null);
	}

	public void setGroup(String gid)
	{
		// Delegates so that a subclass override of setParentGroup, such as the one in WPSearchUser
		// that ignores everybody, also applies here.
		setParentGroup(gid);
	}

	public void clear()
	{

	}

	/**
	* @return WPDataBag containing all roles for search
	*/
	public WPDataBag getRoleDataBag()
	{
		return _roleBag;
	}

	/**
	* @return WPDataBag containing all parent groups for search
	*/
	public WPDataBag getGroupDataBag()
	{
		return _groupBag;
	}

	/**
	* @return WPDataBag containing all other attributes from default namespace for search
	*/
	public WPDataBag getNameSpaceDataBag()
	{
		return _nameSpaceDataBag;
	}

	/**
	* @return WPDataBag containing results.
	* add elements new computed from the query result
	*/
	public WPDataBag getResultDataBag()
	{
		return _resultDataBag;
	}


	//--------- extended attribute ---------//
	public void setId(String id)
	{
		// Stored as a one-element array under key id in the default namespace; getId reads element
		// 0 back.
		_nameSpaceDataBag.addElement(property_mapper,"id",new String[]{id});
	}

	public String getId()
	{
		String[] id = null;
	  id = _nameSpaceDataBag.getElement(property_mapper,"id");
		// Null when no id was set.
		if (id!= null) return _nameSpaceDataBag.getElement(property_mapper,"id")[0];
		else return null;
	}

	/**
	* direct parent group used for search
	*/
	public String getDirectParentGroup()
	{
		return directParentGroup;
	}

	/**
	* first parent group used for search
	*/
	public String getParentGroup()
	{
	  // Returns element 0 of the bag's group names, or null when none were added.
	  String[] parentGroups = _groupBag.getGroupNames();
		if(parentGroups != null && parentGroups.length > 0)
			return parentGroups[0];
		return null;
	}

	public void setParentGroup(String gid)
	{
		_groupBag.addElement(gid,null,null);
	}

  /**
  * Set the attributes wich should be returned on the result set.
  */
  public void setReturningAttributes(String[] returningAttributes)
  {
	  // Recreates the result bag only if it is null; the attributes themselves are kept in
	  // returningAttributes, not in the bag.
	  if(_resultDataBag == null)
		  _resultDataBag = new WPDataBag();

	  this.returningAttributes = returningAttributes;
  }

  public String[] getReturningAttributes()
  {
	return returningAttributes;
  }


	//----------result --------------//
	public String[] getResultPrincipals()
	{
	  // Principal ids in the result are the bag's entry names; keys and values are looked up per
	  // principal.
	  return _resultDataBag.getGroupNames();
	}

	public String[] getResultKeys(String principal)
	{
	   return _resultDataBag.getElementNames(principal);
	}

	public String[] getResultValueForKey(String principal, String key)
	{
	 return _resultDataBag.getElement(principal,key);
	}

	public void setSearchMethod(int searchMethod)
	{
		this.searchMethod = searchMethod;
	}

	public void setNameSpaceDataBag(WPDataBag criteriaBag)
	{
	   // Replaces the attribute bag outright, dropping any values set before.
	   this._nameSpaceDataBag = criteriaBag;
	}

	public void setDirectParentGroup(String directParentGroup)
	{
		this.directParentGroup = directParentGroup;
	}


	public void setSearchResult(int searchResult)
	{
		this.searchResult = searchResult;
	}

	public int  getSearchResult()
	{
		return searchResult;
	}

	public void setDirectRole(String directRole)
	{
		this.directRole = directRole;
	}

	public String getDirectRole()
	{
		return directRole;
	}

	public String getRole()
	{
	  String[] roles = _roleBag.getGroupNames();
		if (roles != null && roles.length > 0 )
			return roles[0];
		return null;
	}

    public String[] getSearchKeys(int type) {
        String[] resultAttributes = null;
        if (upm != null) {
            // The type is 0, 1 or 2, as returned by getType in the user, group and role
            // subclasses.
            Set searchableAttributes = upm.getSearchableAttributes(type);
            if (searchableAttributes != null) {
                resultAttributes = (String[])searchableAttributes.toArray(new String[0]);
            }
        }
        // Null when upm is null or the manager returns no set; otherwise the array follows the
        // set's iteration order.
        return resultAttributes;
    }

    public abstract String[] getSearchKeys();
}
