package com.torberel.portal.navigation.tabset;

import com.sap.portal.pcm.admin.IAdminBase;

/**
 * Entry point that can be assigned to a tabset.
 */
public interface IEntryPoint {

    /**
     * Returns the unique id of the entry point.
     * 
     * @return Unique EntryPoint ID
     */
    public String getId();

    /**
     * Returns admninstrative base object of the entry point
     * 
     * @return Administrative base 
     */
    public IAdminBase getAdminBase();

}
