package com.torberel.portal.transport.app;

import java.util.Locale;

/**
 * this interface represents the metadata of an entry (e.g. a portal object)
 * in a package. It provides getter methods for the corresponding properties
 * of the entry and a setter for the transport order.
 */
public interface IPackageEntry {
    
    /**
     * Returns the url of the object represented by this entry
     * @return the url of the object represented by this entry
     */
    public String getObjectUrl();
    
    /**
     * Returns the type of the object represented by this entry
     * @return the type of the object represented by this entry
     */
    public String getObjectType();
    
    /**
     * Returns the name of the factory for creating import handlers for this entry
     * @return the name of the factory for creating import handlers for this entry
     */
    public String getImportHandlerFactoryName();
    
    /**
     * Returns the filename/path of the data of this entry within its package file
     * @return the filename/path of the data on its package file
     */
    public String getFileName();
    
    /**
     * Returns the transport order of this entry
     * @return the transport order of this entry
     */
    public Integer getTransportOrder();
    
    /**
     * Sets the transport order of this entry
     * @param aTransportOrder the new transport order
     */    
    public void setTransportOrder(Integer aTransportOrder);

    /**
     * Returns whether this entry is marked for deletion.
     * @return  whether this entry is marked for deletion
     */
    public boolean isForDeletion();      
    
    /**
     * Returns the user that last changed the object of this entry
     * @return the user that last changed the object of this entry
     */
    public String getLastChangedBy();
    
    /**
     * Returns the timestamp of the last change of the object of this entry
     * @return the timestamp of the last change made on the object represented by this entry
     */
    public long getLastChangedAt();
    
    /**
     * Returns the original locale of the object of this entry
     * @return the original locale of the object of this entry
     */
    public Locale getOriginalLocale();
    
    /**
     * Returns a diplay name for the object of this entry
     * @param aLocale the locale of the display name
     * @return a diplay name for the object of this entry
     */
    public String getDisplayName(Locale aLocale);
}
