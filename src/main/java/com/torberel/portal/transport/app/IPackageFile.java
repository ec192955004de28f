package com.torberel.portal.transport.app;

import java.util.Hashtable;
import java.util.List;

/**
 * The IPackageFile represents the opened archive
 *  - a list of IImportObject-instances
 *  - a hashtable of properties
 *
 */
public interface IPackageFile {

    /**
     * Return the list of import objects which can be transported to the
     * current portal.
     *
     * @return List of IImportObject objects 
     */
    public List<IImportObject> getObjectList();

    /**
     * Return the properties of the epa file
     *
     * @return Hashtable of properties 
     */
    public Hashtable<String,Object> getProperties();
    
}
