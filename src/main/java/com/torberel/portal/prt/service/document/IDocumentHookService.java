package com.torberel.portal.prt.service.document;

import com.torberel.portal.prt.service.IService;

/**
 * This document hook service handles all "global" document hooks. */
public interface IDocumentHookService 
	extends IService, IDocumentHookListener
{
    /**
     * Service key for the global document hook service.
     */
    public final static String KEY  = "com.sap.portal.runtime.application.document.document";
    
    /**
     * Registered listeners receive the document-part callbacks; removal takes the same listener
     * instance.
     */
    public void addDocumentHook    (IDocumentHookListener listener);
    public void removeDocumentHook (IDocumentHookListener listener);    
}
