package com.torberel.portal.design;

/**
 * Capsulates an image that is stored in the file system of an ITS.
 */
public class CssDeclarationItsImageParameter extends CssDeclarationImageParameter 
implements IPortalCssDeclarationItsImageParameter {
	
	/**
	 * The application type (web or mini application).
	 */
	private short applicationType;
	
	/**
     * The id zu be used for all instances of this class. This is 
     * currently Long.MAX_VALUE (9223372036854775807).
     */
    private static final String DEFAULT_INTERNAL_ID = Long.toString(Long.MAX_VALUE);
    
    /**
     * The path elements used to construct image paths.
     */
    static final String PATH_ELEMNT_WEBGUI = "webgui";
    /**
     * The path elements are joined with SLASH in getImageLocation.
     */
    static final String PATH_ELEMENT_SRCINDP = "scrindp";
    static final String PATH_ELEMENT_IMAGES = "images";
    static final String PATH_ELEMENT_STYLE = "style";
    static final String PATH_ELEMENT_WEB_APP = "wa";
    static final String PATH_ELEMENT_MINI_APP = "ma";
    static final String SLASH = "/";

    
	/**
	 * Constructs a CssDeclarationItsImageParameter object with the default
     * internal ID shared by all ITS images.
     * 
     * @param    id                        the ID of this database entry
	 * @param    browser                   the browser type that this parameter 
	 *                                     belongs to
     * @param    cssProperty               the property to be set by the
     *                                     this parameter
     * @param    applicationType           whether this is a web or a mini application
     * @param    dataManager               the DataManager handling this instance
     * @precondition
	 */
	public CssDeclarationItsImageParameter (
	    String id,
		IBrowserDescriptor browser, 
        String cssProperty,
		short applicationType, 
        DataManager dataManager) {
        
        // call super constructor
		super(
            id, 
            DEFAULT_INTERNAL_ID,
            browser, 
            dataManager,
            cssProperty);

		// set mini or web app
        setApplicationType(applicationType);
	}
    
    
    /**
     * Returns the server type of this parameter (ITS).
     *
     * @modification
     *
     */
    public final short getServerType() {
        // 1 is the ITS server type.
        return SERVER_TYPE_ITS;
    }
    
    
    /**
     * Returns the type of the app (mini or web).
     *
     * @return       The application type of this object
     * @precondition
     * @modification
     *
     */
    public short getApplicationType(){
        // Only 1 and 2 are mapped to a path element by getImageLocation.
        return applicationType;
    }
    
    
    /**
     * Sets the type of the app (mini or web).
     *
     * @param         applicationType The app type associated with this object
     * @precondition
     * @modification
     *
     */
    public final void setApplicationType(short applicationType){
        // store application type
        this.applicationType = applicationType;
    }
    
    
    /**
     * Returns the relative path of the image file.
     * In case of an ITS the value of the relative path is 
     * webgui/[wa|ma]/defaultCssValue, depending on the application type 
     * wa for web app or ma for mini app
     *
     * @return                               The location the image
     */
    public String getImageLocation() {            
        // prepare string buffer
        StringBuffer str = new StringBuffer(128);
        // For application type 2 and default value "x.gif" the result is "webgui/ma/x.gif"; type 1
        // gives "webgui/wa/x.gif".
        str.append(PATH_ELEMNT_WEBGUI).append(SLASH);
        // Any other type adds no element, giving a double slash such as "webgui//x.gif".
        if (applicationType == APPLICATION_TYPE_MINI_APP)
            str.append(PATH_ELEMENT_MINI_APP);
        else if (applicationType == APPLICATION_TYPE_WEB_APPLICATION)
            str.append(PATH_ELEMENT_WEB_APP);
        // Unlike the superclass, the default value is not trimmed here.
        str.append(SLASH).append(getDefaultCssValue());
        
        return str.toString();
    }
    
    
    /**
     * Checks whether the image exists. If the specified text direction is
     * not left to right, false is returned, else the check of the super
     * implementation is used.
     * 
     * @param designInfo The IPortalDesignInfo for the given design
     * @param textDirection The text direction to check for
     * 
     * @return Does the image exist
     */
    public boolean imageExists(IPortalDesignInfo designInfo, TextDirection textDirection) {
        // ITS images are only looked up for left-to-right text; any other direction reports the
        // image as missing.
        if (textDirection != TextDirection.LEFT_TO_RIGHT)
            return false;
        else
            return super.imageExists(designInfo, textDirection);
    }
    
    
    /**
     * Does nothing, since ITS images do not have a database representation
     * and can therefore not be changed within the API.
     */
    protected void setModified() {
        // NOP
    }
}
