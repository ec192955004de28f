/*
 * Holds a resource's type, source, owning component and URL as given, and acts as its own resource
 * information.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.resource.IResourceInformation;

/**
 * A resource of a portal application: its type, its source path in the web application and the URL
 * a browser fetches it from.
 */
public class Resource implements IResource, IResourceInformation
{
    /**
     * Not final because init can replace type, source and component; the URL survives init
     * unchanged.
     */
    private String mm_type;
    private String mm_source;
    private String mm_component;
    private String mm_url;

    Resource(String type, String source, String component, String url)
    {
        mm_type = type;
        mm_source = source;
        mm_component = component;
        mm_url = url;
    }

    public void init(IResourceInformation aResourceInformation)
    {
        mm_type = aResourceInformation.getType();
        mm_source = aResourceInformation.getSource();
        mm_component = aResourceInformation.getComponent();
    }

    public IResourceInformation getResourceInformation()
    {
        return this;
    }

    public boolean isAvailable()
    {
        // Only checks that a source is set, not that it exists; a null real path from
        // ServiceContext.getResource makes the resource unavailable.
        return mm_source != null;
    }

    public String getComponent()
    {
        return mm_component;
    }

    public String getType()
    {
        return mm_type;
    }

    public String getSource()
    {
        return mm_source;
    }

    public String getURL(IPortalComponentRequest aRequest)
    {
        // The request is not consulted; JSP and file resources return null here.
        return mm_url;
    }
}
