package com.torberel.portal.transport.app;

import java.util.Locale;

/**
 * An ITransportObject is a wrapper around an application specific 
 * transportable object. TransportObjects can be created by an import 
 * processor out of an package file or by an export processor out of
 * a portal application.
 * 
 */
public interface ITransportObject {


    /** undefined state */
    public static final byte UNDEFINED         = -1;
    /** ok */
    public static final byte OK                = 0;
    /** an error occured, see errorCause */
    public static final byte ERROR             = 1;
    /** exists already and can therefore not be transported, error */
    public static final byte EXISTS_ALREADY    = 2;
    /** can not be transported because user lacks permission, error */
    public static final byte NO_PERMISSION     = 3;
    /** can not be transported because it does not exist, error */
    public static final byte NOT_FOUND         = 4;
    /** for the TransportApplication, the object can not be transported,
     * error (not to be confused with deactivated)
     */
    public static final byte NOT_TRANSPORTABLE = 5;
    /** for the TransportApplication, the object can not be transported, but the current object is
     * not itself the transported object, its parent or another child  must be
     * transported but instead, the transportation of this object 
     * is delegated to this ancestor or child. This is used to comply object identities:
     * if the page containing the portlet Alpha is to be transported, portlet Alpha should
     * return this status when asked for its "transportable status" because Alpha must be transported
     * implicitly by the enclosing page. This is only relevant for the construction of a selection of objects to transport 
     * in which portlet Alpha must then be replaced by the page
     */ 
    public static final byte TRANSPORT_DELEGATED = 6;
    /** the object has been deleted */
    public static final byte OBJECT_DELETED = 7;
    /** warning in case of acl transport */
    public static final byte WARNING = 8;

    /**
     * Get the URL of the transportable resource represented by this
     * TransportObject. This string as to be unique for this resource
     * and valid in all instances of the portal if the resource is shared.
     * 
     * @return the url of the transported resource
     */
    public String getObjectUrl();
    
    /**
     * Gets the state of the ITransportObject.</p>
     * 
     * The assumed process: </br>
     *  1. The object is instantiated</br>
     *  2. All the content is set e.g. content, ACL entries, etc. manually 
     *     or automatically by calling ITransportObjectProcessor.getContent()</br>
     *  3. The objects now can determine if they can be transported by calling 
     *     ITransportObjectProcessor.getState()
     *  
     * @return the state
     */
    public byte getState();
    
    /**
     * Returns the type of resource transferred by this object. A list of
     * possible types can be queries from the ITransportProcessor. These
     * strings have been chosen to be human readable and usable for 
     * users.
     * 
     * @return the type of the transfered resource
     */
    public String getObjectType();
    
    /**
     * Gets a human readable name of this object in a certain locale.
     * 
     * @param locale the {@link Locale} used for dictionary access. 
     * @return the display name of this object
     */
    public String getDisplayName(Locale locale);

}
