package com.torberel.portal.design;

/** 
 * Value pool holding all implementations of constrain values as SYSTEM-level
 * constructs. To allow for different implementation versions the actual
 * table layout to store the data structure is not exposed. Thus the layout 
 * also neglects the type specifics. <br>
 * Each variant for a stored parameter instance can be identified by a hash value
 * with each entry being further distinguished by a device category identifier
 * and a hashed value for the browser category. The hashed value for the browser
 * category is simply the configured string in default value.
 */
public interface IPortalCssValueParameterPool {


	/**
	 * Method is used to add/register a new IPortalCssValueParameter instance within
	 * this pool.
	 * 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param description free text for the parameter (e.g. a description for the
	 * value of the parameter
	 * @return the registered IPortalCssValueParameter
	 */
	public IPortalCssValueParameter addParameter( IBrowserDescriptor browserDescriptor, String description );

	/**
	 * Method is used to retrieve the ruling parameter from this registry that belongs to the
	 * Passed <b>descriptionSCssPart</b>
	 * 
	 * @param descriptionSCssPart free text for the parameter to find
	 * @return the IPortalCssValueParameter instance as stored within the 
	 * value pool
	 */
	public IPortalCssValueParameter getRulingParameter( IBrowserDescriptor browserDescriptor, String descriptionSCssPart, boolean designSpecific );

	/**
	 * returns all parameter instances which are only for the browserDescriptor authorized
	 * @param browserDescriptor
	 * @param designSpecific
	 * @return array with parameterinstances
	 */
	public IPortalCssValueParameter[] getRulingParameters( IBrowserDescriptor browserDescriptor, boolean designSpecific );

	/**
	 * all parameters and values are returned in a descending transistent order
	 * @param cssValueParameter
	 * @return array with parameterinstances
	 */
	public IPortalCssValueParameter[] getCascade( IPortalCssValueParameter cssValueParameter );

	/**
	 * deletes the passed CssValueParameter of the passed browser descriptor out of this pool
	 */
	public void deleteParameter( IBrowserDescriptor id, IPortalCssValueParameter cssValueParameter );

	/**
	 * 
	 * @return the version of this parameterpool
	 */
	public IPortalDesignVersionInfo getVersion();

	/**
	 * Sets the version of this parameterpool.
	 * 
	 * @param version the version as a String
	 * @throws CannotPersistItemRuntimeException if setting the version fails
	 */
	public void setVersion( final String version );

}
