package com.torberel.portal.design;

import java.util.Locale;

/** 
 * Value container holding one or more CSS values. To allow for different implementation versions
 * the actual table and collection layout to store the data structure is not exposed. Every
 * declaration related type can be identified by a hashed ID.
 * <br>
 * This value parameter also implements the virtual redirection function for all IPortalDesignpart
 * items, which reference a parameter instance by contention of the hash function value of the ID-
 *  then they serve as the value holders. They allow redirecting the execution
 * thread by causing special actions to take place. Technically seen the assignment
 * IPortalCssValueParameter (ConstrainValue)instances are identical to references of IPortalCssDeclarationParameter 
 * instances.<br>
 */
public interface IPortalCssValueParameter extends IPortalCssValue {

	/**
	 * Result of {@link #removeDependantParameter(IPortalCssDeclarationParameter)}: the dependent
	 * parameter has been removed.
	 */
	public static final int OPERATION_SUCCESSFUL = 0;

	/**
	 * Result of {@link #removeDependantParameter(IPortalCssDeclarationParameter)}: the dependent
	 * parameter does not exist.
	 */
	public static final int OPERATION_FAILED_NO_SUCH_PARAMETER = -1;

	/**
	 * Result of {@link #removeDependantParameter(IPortalCssDeclarationParameter)}: no parameters
	 * are registered.
	 */
	public static final int OPERATION_FAILED_NO_PARAMETERS_REGISTERED = -2;

	/**
	 * Method is used to add/register a new IPortalCssDeclarationParameter instance within
	 * this constraint value.<br>
	 * PLEASE NOTE the rule:<br>
	 * a CSS value parameter can either hold one or more ordinary CSS values (String)
	 * or dependencies (additional CSS values) and possibly beside a forwarding instance
	 * (only one at a time). The forwarding instance is especially used to implement an
	 * inheritance hierarchy for mobile browsers of different device/browser categories.<br>
	 * 
	 * @param dependantParameter the IPortalCssDeclarationParameter to add to the pool
	 * @throws ConflictWithValueParameterException if the constrainValue already
	 * holds one or more dependencies
	 */
	public void addDependantParameter( IPortalCssDeclarationParameter dependantParameter );

	/**
	 * Method is used to delete an IPortalCssDeclarationParameter instance within
	 * this constrain value.
	 * PLEASE NOTE the rule:<br>
	 * a CSS value parameter can either hold one or more ordinary CSS values (String)
	 * or dependencies (additional CSS values) and possibly a forwarding instance
	 * (only one at a time). The forwarding instance is especially used to implement an
	 * inheritance hierarchy for mobile browsers of different device/browser categories.<br>
	 * 
	 * @param dependantParameter the IPortalCssDeclarationParameter to remove
	 * @return {@link #OPERATION_SUCCESSFUL}= 0 dependent parameter has successfully
	 * been removed<br>
	 * {@link #OPERATION_FAILED_NO_PARAMETERS_REGISTERED} =-2 dependent parameter
	 * could not be removed because no parameters are registered<br>
	 * {@link #OPERATION_FAILED_NO_SUCH_PARAMETER} = -1 dependent parameter does not 
	 * exist
	 */
	public int removeDependantParameter( IPortalCssDeclarationParameter dependantParameter );

	/**
	 * Returns all IPortalCssDeclarationParameters which are registered
	 * with this CSS value parameter.
	 * 
	 * @return an array with the hash values of forwarding parameters or null
	 * if there are no instances forwarding to this parameters or if
	 * the instance is not of type ConstrainParameter
	 */
	public IPortalCssDeclarationParameter[] getAllDependantParameters();

	/**
	 * Deletes the parameter's description.
	 */
	public void deleteDescription();

	/**
	 * Deletes the parameter's name.
	 */
	public void deleteName();

	/**
	 * Gets the passed BrowserDescriptor.
	 * @return the BrowserDescriptor.
	 */
	public IBrowserDescriptor getBrowserDescriptor();

	/**
	 * design specific ask for the cssvalue 
	 * @param designInfo 
	 * @return String on success, else null.
	 */
	public String getDesignSpecificCssValue( IPortalDesignInfo designInfo );

	/**
	 * returns cssValues, if no such value is set, returns null
	 * @param designInfo
	 * @return String on success, else null.
	 */
	public String getCssValue( IPortalDesignInfo designInfo );

	/**
	 * returns cssValues, if no such value is set, returns null
	 * takes actual SYSTEM in case of null design
	 * @param design
	 * @return String on success, else null.
	 */
	public String getCssValue( IPortalDesign design );
	/**
	 * Sets the constrainParameter's CSS value for the design selected by the IPortalDesignInfo
	 * parameter. If the value is null, the designspecific/default value is removed, if present.<br> 
	 * The cssValue  <b><i>can</i></b> be {@literal null}.
	 * 
	 * @param designInfo definition of the design the value should be set for
	 * @param cssValue a String containing one or more CSS values that are used for
	 * the parameter
	 * @throws ConflictWithValueParameterException if the constrainValue already
	 * holds one or more dependencies
	 */
	public void setCssValue( IPortalDesignInfo designInfo, String cssValue );
	/**
	 * Sets the constrainParameter's CSS value for the design selected by the IPortalDesignInfo
	 * parameter. If the value is null, the designspecific/default value is removed, if present.
	 * @param design definition of the design the value should be set for
	 * @param cssValue 
	 */
	public void setCssValue( IPortalDesign design, String cssValue );
	/**
	 * the css values get a new defaultValue..
	 * @param defaultValue the CSS value for this parameter (cannot be {@literal null}) 
	 */
	public void setDefaultCssValue( String defaultValue );

	/**
	 * The default css value is returned
	 * @return String on success, else null.
	 */
	public String getDefaultCssValue();


	/**
	 * deletes the value for the specified designInfo object
	 * @param designInfo
	 */
	public void deleteCssValue( IPortalDesignInfo designInfo );
	/**
	 * deletes the value for the specified IPortalDesign object
	 * @param aPortalDesign
	 */
	public void deleteCssValue( IPortalDesign aPortalDesign );

	/**
	 * Returns the identifier of this parameter.
	 * 
	 * @return the identifier as a String
	 */
	public String getId();

	/**
	 * Sets the parameter's name.
	 * 
	 * @param name a String representing the name
	 */
	public void setName( String name );

	/**
	 * Gets the parameter's name.
	 * 
	 * @return a String representing the name
	 */
	public String getName();

	/**
	 * Name in the given display locale.
	 */
	public String getName( Locale displayLocale );

	/**
	 * Sets the parameter's description.
	 * 
	 * @param description a String containing free text describing the parameter
	 */
	public void setDescription( String description );

	/**
	 * Gets the parameter's description.
	 * 
	 * @return a String containing free text describing the parameter
	 */
	public String getDescription();

	/**
	 * Description in the given display locale.
	 */
	public String getDescription( Locale displayLocale );
	
}
