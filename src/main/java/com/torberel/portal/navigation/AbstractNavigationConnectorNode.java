package com.torberel.portal.navigation;

import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.NoSuchAttributeException;

/**
 * Base implementation of <code>INavigationConnectorNode</code> with default behaviour
 * that connector nodes can extend.
 */
public abstract class AbstractNavigationConnectorNode implements INavigationConnectorNode {
   
 
    //~ Static fields/initializers

    /**
     * This flag is used in the calls to the listBindings method for signaling that
     * back resource children are required
     */
    public static final String NAVIGATION_GET_CHILDREN      = "navigation.getChildren";

    /**
     * This flag is used in the calls to the listBindings method for signaling that
     * the first back resource child is required
     */
    public static final String NAVIGATION_GET_FIRST_CHILD   = "navigation.getFirstChild";

    /**
     * This flag is used in the calls to the listBindings method for signaling that
     * see also related entries are required
     */
    public static final String NAVIGATION_GET_RELATED_SEE_ALSO   = "navigation.getRelatedSeeAlso";

    /**
     * This flag is used in the calls to the listBindings method for signaling that
     * drag and relate targets are required
     */
    public static final String NAVIGATION_GET_RELATED_DR_TARGETS   = "navigation.getRelatedDRTargets";
    
    /**
     * This flag is used in the calls to the listBindings method for signaling that
     * nav entities related are required
     */
    public static final String NAVIGATION_GET_RELATED_NAV_ENTITIES   = "navigation.getRelatedNavEntities";

    /**
     * this is the name of the attribute that is used to check whether the node is
     * invisible or not. If this attribute exists and is set to true the
     * node is invisible.
     * If this attribute is not set it is not invisible 
     */
    public static final String NAVIGATION_INVISIBLE_ATTR    = "navigation.attributes.invisible";

    /**
     * This is the name of the attribute that is used to check whether the node is
     * a folder of that specialized folder type which needs to have a default
     * page that it opens.
     * If this attribute exists we retrieve the additional "existence" of an attribute
     * with the name specified
     * If this attribute is not set it is undefined 
     */
    public static final String NAVIGATION_DEFAULT_FOLDER_PAGE_ATTR = "com.torberel.portal.navigation.FolderEntry";
    
 
    /**
     * Public mutable instance flag, not a constant despite its name; it is never read in this
     * class.
     */
    public boolean USE_OLD_INTERFACE = false;

    //~ Methods

    public abstract NamingEnumeration listBindings(String mode, String findData)
                                            throws NamingException;
    
    /**
     * Variant of listBindings that receives filter parameters.
     * By default the filter parameters are ignored and listBindings(name, mode) is called.
     */
    public NamingEnumeration listBindings(String name, String mode, Hashtable filterParameters)
                                            throws NamingException {
        // The three-argument form passes its first two arguments on as mode and findData and drops
        // the filter parameters, so overriding only the abstract two-argument form ignores
        // filters.
        return listBindings(name, mode);
    }

    public abstract Object getAttributeValue(String attributename)
                                      throws NoSuchAttributeException;

    public abstract Object getAttributeValue(String attribute, Locale locale)
                                      throws NoSuchAttributeException;

    public abstract boolean isLaunchable();

    public abstract String getTitle(Locale locale);

    public abstract String getDescription(Locale locale);

    public abstract String getLaunchURL(String lang);

    /**
     * returns the relative priority of the node amongst its siblings.
     */
    public abstract double getPriority();


    /**
     * Returns the visualization type of the node, e.g.
     * VISUALIZE_CHILDREN, VISUALIZE_REFERENCES, VISUALIZE_CHILDREN_AND_REFERENCES.
     * If this flag is not implemented by the node it will be responsible to return
     * some compatible value
     */
    public abstract int getVisualizationType();



	public abstract int getDragRelate();



	public abstract boolean isMergible();



	public abstract String getMergeID()
	                            throws UnsupportedOperationException;



	public abstract String getJScript(String targetType)
	                           throws UnsupportedOperationException;



	public abstract String getJScriptId(String targetType)
	                             throws UnsupportedOperationException;



	public abstract String getPRTEvent(String targetType)
	                            throws UnsupportedOperationException;



	public abstract int getShowType();



	public abstract String getWindowName()
	                               throws UnsupportedOperationException;



	public abstract int getExtWindowHeight()
	                                throws UnsupportedOperationException;



	public abstract int getExtWindowWidth()
	                               throws UnsupportedOperationException;


	
    /**
     * Null, not an empty enumeration, when the node has no collection support; callers must check
     * for null.
     */
    public NamingEnumeration getCollection(String collectionName) {
        return null;
    }

    
    
    /**
     * Null by default, so a node without collections yields no enumeration at all.
     */
    public NamingEnumeration getAllCollections() {
        return null;
    }
    
    
    
	/**
	 * Null by default; subclasses that support external iViews override this.
	 */
	public NamingEnumeration getExternalIview(String externalIviewName) {
		
		return null;
	}
	
	
	
	/**
	 * Null by default, matching getExternalIview.
	 */
	public NamingEnumeration getAllExternalIviews() {
		 
		return null;
	}
	

	/**
	 * False by default, so a node is not treated as cache-only unless a subclass says so.
	 */
	public boolean forCahceOnly(){
        return false;
    }
    
}
