package com.torberel.portal.prt.service.document;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

import java.util.EventListener;

/**
 * These hook base interface defines all the methods a document hook has 
 * to implement in order to hook into the hook mechanism weaved into the 
 * content generation process.
 */
public interface IDocumentHookListener extends EventListener
{
    /**
     * Document parts in emission order; COMPONENT_BEGIN and COMPONENT_END can repeat between the
     * body begin and end. Zero means unset and is never a real part.
     */
    public static final int UNSPECIFIED             = 0x00; // initial value, do not use
    public static final int DOCUMENT_BEGIN          = 0x01;
    public static final int HTML_SECTION_BEGIN      = 0x02;
    public static final int HEAD_SECTION_BEGIN      = 0x03;
    public static final int HEAD_SECTION_END        = 0x04;
    public static final int BODY_SECTION_BEGIN      = 0x05;
    public static final int COMPONENT_BEGIN         = 0x06;
    public static final int COMPONENT_END           = 0x07;
    public static final int BODY_SECTION_END        = 0x08;
    public static final int HTML_SECTION_END        = 0x09;
    public static final int DOCUMENT_END            = 0x0A;
    
    /**
     * Lets a hook write straight to the response for the given document part.
     */
    public void doDocumentHook (int documentPart, IPortalComponentRequest request, IPortalComponentResponse response);
    /**
     * Form without a response; the hook returns the text to insert for that part.
     */
    public String doDocumentHook (int documentPart, IPortalComponentRequest request);
}
