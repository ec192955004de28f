package com.torberel.portal.design;

/**
 * Represents a browser, to which a CSS file (aka stylesheet) aka
 * IPortalDesignpart is or can be serialized to. 
 */
public interface IBrowserDescriptor {

    /**
     * Identifier of this browser descriptor.
     */
    public String getId();

	/**
	 * Get the name of the browser, to which this BrowserDescriptor 
	 * instance refers to.
	 * 
	 * @return a String representing a browser name,e.g. "Mozilla",
	 * "IE", "NN4" (which is "Netscape 4")
	 */
	public String getBrowserName();


	/**
	 * This method allows to change the name of an existing browser definition
	 * so that a different CSS file is available and serialized.
	 * Please be careful with this method!
	 * 
	 * @param browser a String representing a browser name,e.g. "Mozilla",
	 * "IE", "NN4" (which is "Netscape 4")
	 * @throws CannotPersistItemRuntimeException if update of the persistence fails
	 */
	public void setBrowserName(String browser);


	/**
	 * @return a String in lower case representing a file extension.
	 * Currently well established extensions are for example "css", "edf",
	 * "csn".
	 */
	public String getBrowserCssFileExtension();


	/**
	 * Sets the file extension to be used for serialized CSS stylesheets
	 * for the browser represented by this instance. The parameter is converted 
	 * to lower case before it is set.
	 * Please be careful with this method!
	 * 
	 * @param newExt String to be used as file extension for CSS stylesheets
	 * that have been serialized with this browser descriptor (trailing dot should 
	 * not be included)
	 * @throws CannotPersistItemRuntimeException if update of the persistence fails
	 */
	public void setBrowserCssFileExtension( final String newExt );

	/**
	 * Marks the browser descriptor represented by this instance as "abstract" or
	 * as "not abstract", depending on the value of the parameter.
	 * 
	 * @param value if false, the browser descriptor is marked as "not abstract". Two different
	 * specific values are currently in use:
	 * (a) A browser descriptor for IE is marked as abstract, so that the system property "browser"
	 * which is then set to "IE" is associated with this value. The implementation of the
	 * ASP application then adds specializing file extensions like e.g. "ie6".
	 * (b) A browser descriptor whose designpart data are intended to be exported as JSP files are also
	 * "abstract". 
	 * 
	 */
	public void setAbstract(final boolean value);


	/**
	 * @return true if the browser descriptor represented by this instance is
	 * marked as "abstract", false otherwise
	 */
	public boolean isAbstract();


	/**
	 * Allows to define that another browser descriptor's CSS file should be used 
	 * in case that the CSS file for this instance does not exist. 
	 * 
	 * @param newFallbackBrowser  the browser descriptor's CSS file that should be used for generating
	 * the CSS file if the browser descriptor's CSS file for this instance does not exist. null means
	 * no fallback browser descriptor CSS file usage.
	 * @see #getFallbackBrowser() 
	 * @throws CannotPersistItemRuntimeException if persisting fails
	 */
	public void setFallbackBrowser( final IBrowserDescriptor newFallbackBrowser );


	/**
	 * Retrieves a browser descriptor whose CSS file should be used if no CSS file 
	 * exists for this instance.
	 * 
	 * @return the browser descriptor whose CSS file should be used if no CSS file 
	 * exists for this instance, null means no fallback
	 */
	public IBrowserDescriptor getFallbackBrowser();

    
    /**
     * a new browser family can be set.
     * @param aBrowserFamily
     */
    public void setBrowserFamily( String aBrowserFamily );
    
    
    /**
     * Gets the browser family.
     * @return the browserFamily of the Browserdescriptor
     */
    public String getBrowserFamily(  );
}
