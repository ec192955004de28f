package com.torberel.portal.security.usermanagement;

/**
 * The search object contains all information needed for a search.
 * If a value of the attributes should be not null an operator and a value signs will be placed between. 
 * We use these objects for flexible searches.
 * 
 */
public interface ISearchUMPrincipalEx {
	/**
	 * These bag getters mirror the same-named IUMPrincipalEx methods, but this interface does not
	 * extend IUMPrincipalEx, so search objects cannot be passed where a principal is expected.
	 */
	public WPDataBag getRoleDataBag();
	public WPDataBag getGroupDataBag();
	public WPDataBag getNameSpaceDataBag();
	
	public WPDataBag getResultDataBag();
	
	public String getDirectParentGroup();
	public String getParentGroup();
	
	public String getId();
	public String[] getReturningAttributes();
	public int getSearchMethod();
	
	public void setNameSpaceDataBag(WPDataBag aDataBag);
	public void setSearchMethod(int aSearchMethod);
	public void setDirectParentGroup(String aGroupName);
	public void setParentGroup(String aGroupName);
	
	/**
	 * setting search results 
	 */
	public void setSearchResult(int aResultCode);
	public String getDirectRole();
	public String getRole();
	public void setReturningAttributes(String[] aArray);
	public void setId(String aId);
}
