package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;
import com.torberel.portal.prt.service.document.IDocumentHookListener;

/**
 * This document hook implements a specific subset of document part callbacks.
 * Unlike the document hook, this one is only concerned in the following callbacks:
 *	 DOCUMENT_BEGIN, COMPONENT_BEGIN, COMPONENT_END, DOCUMENT_END
 */
public interface IDocumentHook extends IHook
{
    /**
     * Reuses the listener's values, so both hook styles agree on the part numbers; only these four
     * parts reach this hook.
     */
    public static final int DOCUMENT_BEGIN      = IDocumentHookListener.DOCUMENT_BEGIN;
    public static final int COMPONENT_BEGIN     = IDocumentHookListener.COMPONENT_BEGIN;
    public static final int COMPONENT_END       = IDocumentHookListener.COMPONENT_END;
    public static final int DOCUMENT_END        = IDocumentHookListener.DOCUMENT_END;
      
    /**
     * Returns a status instead of text, so the hook can skip or stop processing of that part.
     */
    public HookStatus doDocumentHook (int documentPart, IPortalComponentRequest request, IPortalComponentResponse response);
}
