package com.torberel.portal.design;

/**
 * CssDeclarationImageParameter is the abstract class 
 * that implements all functionality that is common to portal and product images.
 */
public abstract class CssDeclarationImageParameter extends CssDeclarationParameter 
implements IPortalCssDeclarationImageParameter {
	
	/**
	 * defines the constant, containing the string used in css "url"
	 */
	protected static final String URL = "url";
    protected static final String OPENING_BRACKETS = "(";
    protected static final String CLOSING_BRACKETS = ")";
    protected static final String SIMPLE_QUOT_MARK = "'";
    protected static final String DOUBLE_QUOT_MARK = "\"";
    protected static final String QUESTION_MARK = "?";
    
    /**
     * The empty string stands for an image without a type.
     */
    public static final String IMGTYPE_NONE = "";
    public static final String IMGTYPE_GIF = "gif";
    public static final String IMGTYPE_PNG = "png";
    
    /**
     * Constructs a CssDeclarationImageParameter object with the given internal ID.
     * 
     * @param    id                        the ID of this database entry
     * @param    internalId                the internal ID of this constructed 
     *                                     value item
     * @param    browser                   the browser descriptor that this parameter 
     *                                     belongs to
     * @param    dataManager               the DataManager handling this instance
     * @param    cssProperty               the property to be set by the
     *                                     this parameter
     * @precondition
    */
    public CssDeclarationImageParameter(
        String id, 
        String internalId,  
        IBrowserDescriptor browser, 
        DataManager dataManager, 
        String cssProperty) {
        super(id, internalId, browser, cssProperty, dataManager);
    }


    /**
     * Writes a new default css value taken from the string form of the given
     * value parameter.
     *
     * @modification
     *
     */
    public void setDefaultCssValue(IPortalCssValueParameter cssValue) {
        // Delegates to the string overload, so the same url(...) parsing applies; a null cssValue
        // throws NullPointerException here.
        setDefaultCssValue(cssValue.toString());
    }
    
    
    /**
     * Writes a new default css value.
     * The cssValue is of the following format: [trim] url([trim]["]' trim(grafic.filetype)'["][trim])[trim]
     * if there is any deviation from this exact pattern an InvalidImageParameterUrlException will be thrown
     * So a 'url(minicup.png)' with some spaces and mark (' or ") will also be accepted.
     * Any query part starting with "?" is removed.
     *
     * @param    cssValue                    the new default value to be stored in the
     *                                     default value parameter
     * @precondition
     * @modification
     *
     */
    public void setDefaultCssValue(String cssValue) {
    	// check and sanitize
    	if (cssValue == null)
    		cssValue = new String();
    	
    	// trim/ remove leading and trailing whitespaces
    	cssValue = cssValue.trim();
    	
    	// check if the string starts with url (no matter if it is lowercase or uppercase)
    	if (cssValue.toLowerCase().startsWith(URL)){
    		// remove the url from the string
    		cssValue = cssValue.substring(URL.length());
    		// check again if there are brackets, if they are not return exception
    		
    		if(!cssValue.startsWith(OPENING_BRACKETS) || !cssValue.endsWith(CLOSING_BRACKETS))
    			throw new InvalidImageParameterUrlException("Opening and closing bracket of url are not balanced.");
    		
    		// remove brackets from url
    		cssValue = cssValue.substring(1, cssValue.length() - 1); 
    		// now check the string if it starts and ends with double quotation marks
    		cssValue = cssValue.trim();
    		
    		// Double quotes are stripped before single quotes, so url("'a.gif'") becomes a.gif;
    		// the order "' " inside ' " is not unwrapped.
    		if (cssValue.startsWith(DOUBLE_QUOT_MARK)){
    			// A lone opening quote such as url(") ends with the same character it starts with
    			// and passes, leaving an empty string after the substring.
    			if (!cssValue.endsWith(DOUBLE_QUOT_MARK)) 
    				throw new InvalidImageParameterUrlException("Double quotation marks of url are not balanced for parameter \"" + getId()+ "\".");
    			cssValue = cssValue.substring(1, cssValue.length() - 1);
    		}
    	
    		// check again if there are simple quotation marks
    		cssValue = cssValue.trim();
    		
    		// Checked after the double-quote pass, so both nestings are accepted only in this
    		// order.
    		if (cssValue.startsWith(SIMPLE_QUOT_MARK)){
    			if (!cssValue.endsWith(SIMPLE_QUOT_MARK))
    				throw new InvalidImageParameterUrlException("Simple quotation marks of url are not balanced.");
    			cssValue = cssValue.substring(1, cssValue.length() - 1);
    		}
    	}
        // Runs for plain values too, so "a.gif?v=2" and url(a.gif?v=2) both store "a.gif".
        if (cssValue.indexOf(QUESTION_MARK) != -1)
            cssValue = cssValue.substring(0, cssValue.indexOf(QUESTION_MARK));
    	// The superclass stores the result and detaches this parameter from any referenced value
    	// parameter.
    	super.setDefaultCssValue(cssValue);
    }
    
    
    /**
     * Images do not support setting their css value within a design.
     *
     * @throws PortalDesignException
     * @       If called for an image
     */
    public final void setCssValue(IPortalDesign design, String cssValue) {
        // Goes through the design info overload, which always throws.
        setCssValue(design.getDesignInfo(), cssValue);
    }


    /**
     * Images do not support setting their css value within a design.
     *
     * @throws PortalDesignException
     * @       If called for an image
     */
    public final void setCssValue(IPortalDesignInfo design, String cssValue) {
        // Image values exist only as defaults; design-specific values are not kept.
        throw new PortalDesignException("This method is not supported by image parameters.");
    }


    /**
     * Returns the css value of this parameter for the given design.
     *
     * @precondition
     * @modification
     *
     */
    public IPortalCssValue getCssValue(IPortalDesign design) {
        // The design is ignored; every design sees the same default image value.
        return getDefaultCssValue();
    }


    /**
     * Checks whether the image exists for the given design, as decided by
     * the data manager.
     * 
     * @param designInfo The IPortalDesignInfo for the given design
     * 
     * @return Does the image exist
     */
    public boolean imageExists(IPortalDesignInfo designInfo) {
        // Existence is decided entirely by the data manager.
        return getDataManager().existsImage(designInfo, this);
    }
    
    
    /**
     * Checks whether the image exists for the given design and text direction,
     * as decided by the data manager.
     * 
     * @param designInfo The IPortalDesignInfo for the given design
     * @param textDirection The text direction to check for
     * 
     * @return Does the image exist
     */
    public boolean imageExists(IPortalDesignInfo designInfo, TextDirection textDirection) {
        return getDataManager().existsImage(designInfo, textDirection, this);
    }
    
    
    /**
     * Returns a string with the type of the image for the given design and
     * text direction, as determined by the data manager.
     * 
     * @param designInfo The IPortalDesignInfo for the given design
     * @param textDirection The text direction to check for
     * 
     * @return The string representing the type of the file
     */
    public String imageExistsWithType(IPortalDesignInfo designInfo, TextDirection textDirection) {
        // The result is compared against the IMGTYPE constants, with IMGTYPE_NONE for no type.
        return getDataManager().imageExistsWithType(designInfo, textDirection, this);
    }   


    /**
     * Images don't support removing their css default value.
     *
     * @throws PortalDesignException
     * @       If called for an image
     */
    public void removeCssValue(IPortalDesign design) {
        // Calls the superclass version on purpose, skipping the overridden final setCssValue that
        // always throws.
        super.setCssValue(design, new String());
    }


    /**
     * Sets the location of the image as its default css value.
     * 
     * @param location The location of the image
     */
    public void setImageLocation(String location) {
        // The location passes through the same url(...) parsing and query stripping as any default
        // value.
        setDefaultCssValue(location);
    }


    /**
     * @see com.torberel.portal.design.IPortalCssDeclarationImageParameter#getServerType
     */
    public abstract short getServerType();


    /**
     * Returns the location of the image, which is the trimmed default css value.
     *
     * @return                               The location the image
     */
    public String getImageLocation() {
        // The default value is returned trimmed, while the stored value is left as it is.
        return super.getDefaultCssValue().toString().trim();
    }
}
