package com.torberel.portal.design;

import java.util.Locale;

/**
 * Special IPortalCssDeclaration which refers to one or more IPortalCssDeclarationItems,
 * thus providing a value container for global change. Uses IPortalCssValueParameter entities,
 * which are also stored within the parameter pool.
 * <br>
 * The parameters (aka design parameters or parameters for short) have the following intentions:
 * -   flexible attachment of parameters to each importable CSS (Cascading Style Sheets) file
 * (aka IPortalDesignpart). A CSS file itself can refer to one or more parameters by using the
 * abstract format identifier in form of a hashed value, which is stored at the time of registration
 * of a parameter.
 * -   each parameter can be configured differently for different designs (default design under the
 * premise Master-before-System and further special designs), bundling the actual associated placeholders.
 * -   flexible assignment/registration of parameters to a generated CSS file for different
 * category types (mobile target browsers, see BrowserDescriptor) and kinds of devices (mobile phones/PDAs).
 * -   for each CSS declaration referencing a hashed key, there exist a parameter with a value defining
 * each CSS property,
 * -   the possibility to define an inheritance hierarchy between various parameters (each parameter can
 * refer to another higher level parametr replying to a different browser category through a cascading
 * design fashion).
 * -   the possibility to define static parameters, which can be appended together with a parameter
 * registration.
 * The parameter themselves are not versioned.
 * 
 * Registration and maintenance of parameters is strictly separated from the registration of CSS files.
 * This also results in the fact, that each CSS file which is assigned needs to be re-generated as soon
 * as parameters are added, modifed or removed.
 * 
 * Please note that the instances cannot be deleted if they are still referenced by
 * an IPortalCssDeclarationItem of an IPortalDesignpart (exception).<br>
 * Parameters that are not part of a pool cannot be used for values of items.
 */
public interface IPortalCssDeclarationParameter extends IPortalSingleCssDeclaration {

    
    /**
     * Returns the identifier of this parameter.
     * 
     * @return the hash code of this parameter as a String
     */
    public String getId();

	/**
	 * Sets a parameter's name.
	 * Though parameters with identical names are allowed, this is not
	 * recommended.<br>
	 * Name value cannot be {@literal null}.
	 * 
	 * @param name a String representing the name (aka label)
	 */
	public void setName( String name );

	/**
	 * Gets a parameter's name.
	 * 
	 * @return a String representing the name (aka label)
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getName(java.util.Locale)
	 */
	public String getName();
	
	/**
	 * Name in the given display locale.
	 */
	public String getName( Locale displayLocale );


	/**
	 * Removes the parameter's name or description text; compare deleteName().
	 */
	public void deleteDescription();
	
	
			
	/**
	 * Sets a parameter description.
	 * The description is an optional field and might remain empty.<br>
	 * 
	 * @param description a String containing free text describing the parameter
	 */
	public void setDescription( String description );


	/**
	 * Gets the parameter's description.
	 * The description is an optional field and might remain empty.<br>
	 * 
	 * @return a String containing free text describing the parameter
	 * @see com.torberel.portal.design.IPortalCssDeclarationParameter#getDescription(java.util.Locale)
	 */
	public String getDescription();
	
	/**
	 * Description in the given display locale.
	 */
	public String getDescription( Locale displayLocale );
	
	/**
	 * @param designInfo
	 * @param description cannot be {@literal null}
	 */	
	public void setDescription( IPortalDesignInfo designInfo, String description );
	
	/**
	 * @param designInfo
	 * @return the design-specific description or null if no such value is set
	 */
	public String getDescription( IPortalDesignInfo designInfo );

	
	/**
	 * Removes the parameter's name, although setName() documents that the name cannot be null.
	 */
	public void deleteName();

	/**
	 * Sets the parameter's context.
	 * The context is an optional field and might remain null.
	 * 
	 * @param context a String containing free text describing the parameter's use
	 */
	public void setContext( String context );

	/**
	 * Gets the parameter's context.
	 * The context is an optional field and might remain null.
	 * 
	 * @return a String containing free text describing the parameter's use
	 */
	public String getContext(); 

	/**
	 * Sets the parameter's owner.
	 * The parameter's owner is used to collect all parameters belonging to a certain 
	 * group. It is NOT set or changed automatically.<br>
	 * The current use is for all parameters belonging to the same predefined subdesignpart
	 * to be collected. This value is set when the subdesignparts' templates are
	 * installed and should not be set or changed otherwise. The value is normally
	 * the full identifier of the subdesignpart. 
	 * 
	 * @param owner a String containing free text describing the parameter's owner
	 */
	public void setOwner( String owner );

	/**
	 * Gets the parameter's owner.
	 * 
	 * @return a String containing free text describing the parameter's owner
	 */
	public String getOwner();



	/**
	 * Sets the parameter's value as default value. Declaration value cannot
	 * be {@literal null}. The default value serves as a placeholder and can be overwritten by any
	 * design specific value for this parameter. If any design-specific value exists, the new
	 * value is used as default value. If it already exists a specific default value 
	 * exception is thrown.<br>
	 * 
	 * @param cssValue a String containing one or more CSS values that are used for
	 * the parameter
	 * @throws DefaultValueExistsException if there is already a default value for this parameter 
	 */
	public void setDefaultCssValue( String cssValue );

	/**
	 * Sets the cssValue for a designSpecifc parameter
	 * @param designInfo
	 * @param cssValue
	 */
	public void setCssValueOfProperty( IPortalDesignInfo designInfo, String cssValue );
	
	
	
	/**
	 * Sets the parameter's CSS value for the design selected by the IPortalDesignInfo
	 * parameter. If the value is null, the designspecific/default value is removed, if present.
	 * Declaration value cannot be {@literal null}.<br>
	 * <b><i>Note that the CSS value is not checked against the CSS property 
	 * (if there is any), no validation will be performed</i></b>. 
	 * 
	 * @param designInfo definition of the design the value should be set for
	 * @param cssValue a String containing one or more CSS values that are used for
	 * the parameter
	 */
	public void setCssValue( IPortalDesignInfo designInfo, String cssValue );


	/**
	 * Sets the parameter's CSS value for the design selected by the IPortalDesignVersion
	 * parameter. If the value is null, the version-specifc value is removed, if present.
	 * Note: it is only possible to set a version-specific value for parameters which
	 * belong to a specialized subdesign. It is opposed to the cascading design concept
	 * to set a version-specific value for parameters that belong to a standard
	 * design part.
	 * Use this method to change value for the ruling design.<br>
	 * <b><i>Note that the CSS value is not checked against the CSS property 
	 * (if there is any), no validation will be performed</i></b> 
	 * 
	 * @param design definition of the design the value should be set for
	 * @param cssValue one or more CSS values that are used for the parameter
	 */
	public void setCssValue( IPortalDesign design, String cssValue );
	
	
	
	
	/**
	 * Removes the parameter's CSS value for the design selected by the IPortalDesignInfo
	 * parameter.
	 * 
	 * @param designInfo definition of the design the value should be removed  for
	 */
	public void removeCssValue( IPortalDesignInfo designInfo );
	
	
	/**
	 * Removes the parameter's CSS value for the design selected by the IPortalDesignVersion
	 * parameter. 
	 * Use this method to remove value for the ruling design.
	 * 
	 * @param design definition of the design the value should be removed for
	 */
	public void removeCssValue( IPortalDesign design );
	
	
	/**
	 * Gets the CSS value of the property for the design selected by the IPortalDesignInfo
	 * parameter.
	 * 
	 * @param designInfo definition of the design the value is requested for
	 * @return the CSS value
	 */
	public IPortalCssValue getCssValueOfProperty( IPortalDesignInfo designInfo );

	/**
	 * Gets the CSS value of the reference for the design selected by the IPortalDesignInfo
	 * parameter.
	 * 
	 * @param designInfo definition of the design the value is requested for
	 * @return the CSS value
	 */
	public IPortalCssValue getCssValueOfReference( IPortalDesignInfo designInfo );

	/**
	 * Gets the parameter's default CSS value.
	 * 
	 * @return the default CSS value
	 */
	public IPortalCssValue getDefaultCssValue();

	/**
	 * Gets the parameter's CSS value for the design selected by the IPortalDesignInfo
	 * parameter.
	 * 
	 * @param designInfo definition of the design the value is requested for
	 * @return the CSS value
	 */
	public IPortalCssValue getCssValue( IPortalDesignInfo designInfo );

	/**
	 * Gets the parameter's design-specific CSS value for the design selected by the
	 * IPortalDesignInfo parameter.
	 * 
	 * @param designInfo definition of the design the value is requested for
	 * @return the design-specific CSS value
	 */
	public IPortalCssValue getDesignSpecificCssValue( IPortalDesignInfo designInfo );

	/**
	 * Gets the parameter's CSS value for the passed design.
	 * 
	 * @param design definition of the design the value is requested for
	 * @return the CSS value
	 */
	public IPortalCssValue getCssValue( IPortalDesign design );

	/**
	 * Gets the identifier of this parameter's CSS property.
	 * 
	 * @return a String representing a CSS property
	 */
	public String getCssProperty();

	/**
	 * Sets the identifier for this parameter's CSS property.
	 * 
	 * @param cssProperty a String representing a CSS property
	 */
	public void setCssProperty( String cssProperty );

	/**
	 * Gets the BrowserDescriptor of this parameter.
	 * 
	 * @return the BrowserDescriptor
	 */
	public IBrowserDescriptor getBrowserDescriptor();


	/**
	 * Gets all referencing sequences. Due to the technical gap between the
	 * IPortalDesignpart and the IPortalCssDeclarationParameterPool it is not possible to
	 * deliver the referencing sequences out of the pool.
	 * The invocation of this method should not happen in a performance critical section
	 * of an application.
	 * 
	 * @return an array with IPortalCssDeclarationSequence instances out of all 
	 * IPortalDesignpart instances.
	 * @see com.torberel.portal.design.IPortalDesignpart
	 * @see com.torberel.portal.design.IPortalCssDeclarationSequence
	 * 
	 */
	public IPortalCssDeclarationSequence[] getAllReferencingSequences();

    /**
     * Gets the editability level of this parameter.
     * The editability level indicates the level where the user can change some propertys of a parameter.
     * 
     * @return the editabilty of this parameter
     */
    public EditabilityLevel getEditabilityLevel();
    
    /**
     * sets the editabliity level of this parameter.
     * The editability level indicates the level where the user can change some propertys of a parameter.
     *
     */
    public void setEditabilityLevel( EditabilityLevel editabilityLevel ); 
}
