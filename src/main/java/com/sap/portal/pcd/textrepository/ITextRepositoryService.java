/*
 * Declares a service with a KEY string constant; its one method builds a new ITextContainer from a
 * hashtable of environment settings.
 */
package com.sap.portal.pcd.textrepository;

import com.torberel.portal.prt.service.IService;

import java.util.Hashtable;

public interface ITextRepositoryService extends IService
{
    /** Service key. */
    public static final String KEY =
            "com.sap.portal.pcd.textrepository.TextRepositoryService";

/**
 * @param envHashtable	hashtable of environments
 */
    ITextContainer getNewTextContainerInstance(Hashtable envHashtable);

}
