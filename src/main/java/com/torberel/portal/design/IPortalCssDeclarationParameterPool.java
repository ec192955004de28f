package com.torberel.portal.design;

/**
 * Implements the parameter pool as an instance of an IPortalDesignDocument holding at
 * least zero, but up to unlimited parameters.<br>
 * Typically each parameter pool instance is unambiguously assigned to one IBrowserDescriptor
 * instance. IPortalCssDeclarationParameterPool intances are registered automatically
 * during the startup of the Portal Design system as soon as there are IBrowserDescriptor
 * instances registered.
 * The registration of the IPortalDesignDocuments within the Management System 
 * should be done automatically during application startup.
 * 
 * @see com.torberel.portal.design.IPortalCssDeclarationParameter
 */
public interface IPortalCssDeclarationParameterPool extends IPortalDesignDocument 	{


	/**
	 * Method is used to add/register a new IPortalCssDeclarationParameter instance within
	 * this pool. This method does NOT add an image parameter.
	 * 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param name name of the parameter
	 * @return the registered IPortalCssDeclarationParameter
	 * @throws DesignSpecificValueExistsException if a parameter with this same name
	 * already exists for this browser descriptor
	 */
	public IPortalCssDeclarationParameter addParameter( IBrowserDescriptor browserDescriptor, String name );

	/**
	 * Method is used to add/register a new IPortalCssDeclarationParameter instance within
	 * this pool. This method does NOT add an image parameter.
	 * 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param name name of the parameter
	 * @param defaultValue the default CSS value for this parameter (cannot be {@literal null}) 
	 * @return the registered IPortalCssDeclarationParameter
	 * @throws DesignSpecificValueExistsException if a parameter with this same name
	 * already exists for this browser descriptor
	 */
	public IPortalCssDeclarationParameter addParameter( IBrowserDescriptor browserDescriptor,
				String name, String defaultValue );

	/**
	 * Method is used to add an IPortalCssDeclarationImageParameter instance. This  
	 * method does not check the image. In case that the image is not yet registered
	 * at the time of this call, it must be registered later by using the setImage()
	 * methods of the respective IPortalCssDeclarationImageParameter.<br>
	 * The method requires a concrete location of the image.<br>
	 * 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param name name of the parameter
	 * @param absolutePath absolute path of the referenced image
	 * @param imageCssProperty the CSS property the image is used for
	 * @return the registered ImageParameter  
	 */
	public IPortalCssDeclarationImageParameter addImageParameter( IBrowserDescriptor browserDescriptor,
				String name, String absolutePath, ImageCssProperty imageCssProperty );


	/**
	 * Gets the ruling IPortalCssDeclarationParameter out of the parameter pool.
	 * If there is no parameter matching the search criteria, a null pointer will be returned.
	 * 			 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param name name of the parameter
	 * @param isImageSearch flag if the name of the Parameter is an original name, or contains 
	 * an extra information about the containing image (name + "_" + its server) 
	 * @return a parameter as stored within the design.<br>
	 * A parameter that is not anchored in the pool cannot be used for an item.
	 */
	public IPortalCssDeclarationParameter getRulingParameter( IBrowserDescriptor browserDescriptor,
			String name, boolean isImageSearch );


	/**
	 * Method is used to retrieve all parameters from this registry that belong to the
	 * Passed <b>name</b>. The parameters are assorted by BrowserDescriptor.
	 * 
	 * @param name the name (aka label) of a parameters within the pool.
	 * @return an array of all parameters found
	 * @throws CannotPersistItemRuntimeException if reading of design data persistence fails
	 */
	public IPortalCssDeclarationParameter[] getParameters( String name );

	/**
	 * Gets the ruling IPortalCssDeclarationParameters out of the parameter pool.
	 * Searches the registered parameters for this member of ruling parameters.
	 * The value of "designSpecific" specifies the way the Parameters should be filtered.
	 * <br> designSpecify == true -> only the Parameters in the designspecific version of
	 * this pool are collected<br>
	 * designSpecify == false -> only the Parameters in the "simple" version of this pool
	 * are collected<br>
	 * 			 
	 * @param browserDescriptor the BrowserDescriptor the parameter is valid for
	 * @param designSpecific only parameters with a value for specific designs are
	 * selected. If set to false, all standard parameters and parameters for ALL designs
	 * are searched
	 * @return an array of the ruling parameters as they are stored in the pool
	 */
	public IPortalCssDeclarationParameter[] getRulingParameters( IBrowserDescriptor browserDescriptor,
			boolean designSpecific );

	/**
	 * Gets the cascading value reference sequence for the passed parameter.
	 * This methods can be used to simulate the cascading system of parameter values. Only the
	 * start parameter is returned for the ruling/master design. The cascade is ordered according
	 * to the inheritance hierarchy, starting with the passed parameter at index 0. Each cascading
	 * level has its parameter returned at the next index, the Standard-->master parameter
	 * concludes the sequence at the last index.
	 * 
	 * @param parameter the start parameter in the cascade.
	 * @return array following the cascading hierarchy with the last continuous stage indicating
	 * the parent parameter.
	 */
	public IPortalCssDeclarationParameter[] getCascade( IPortalCssDeclarationParameter parameter );

	/**
	 * Method is used to delete an IPortalCssDeclarationParameter instance within
	 * this pool.<br>
	 * PLEASE NOTE: a specialiced-design parameter within a pool with default design
	 * can NOT be deleted!
	 * 
	 * @param parameter the IPortalCssDeclarationParameter to remove from the pool
	 * @return true if removal has been performed, false otherwise (e.g. cssParameter
	 * is not in pool)
	 */
	public boolean deleteParameter( IPortalCssDeclarationParameter parameter );

	/**
	 * Gets the version info of this pool or <code>null</code> if no version is set.
	 * The version info contains the current version of the pool.
	 * 
	 * @return the version info
	 */
	public IPortalDesignVersionInfo getVersion();

	/**
	 * Sets the version info of this pool.
	 * 
	 * @param version current version of the parameterpool
	 * @throws CannotPersistItemRuntimeException if update of the persistence fails
	 */
	public void setVersion( final String version );

}
