/*
 * Loads the portal-wide properties once, at construction, from a workplace.properties resource
 * beside this class, and exposes them as a registry node named "WP" that has no children.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.resource.IResourceInformation;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The workplace properties "WP": the portal-wide settings, read from workplace.properties next to
 * this class.
 */
public class WorkplaceProperties implements IPropertiesResource
{
    /**
     * Changes made through setAttributeValue live only in memory, since store does nothing.
     */
    private final Properties mm_properties = new Properties();

    WorkplaceProperties()
    {
        try {
            // Resolved relative to this class's package, not the class path root.
            InputStream in = WorkplaceProperties.class.getResourceAsStream("workplace.properties");
            try {
                mm_properties.load(in);
            } finally {
                // Closed even when load fails; a read error becomes PortalRuntimeException, so
                // construction fails.
                in.close();
            }
        } catch (IOException e) {
            throw new PortalRuntimeException("cannot read workplace.properties", e);
        }
    }

    public Enumeration getAttributeNames()
    {
        return mm_properties.propertyNames();
    }

    public String getAttributeValue(String aName)
    {
        return mm_properties.getProperty(aName);
    }

    public void setAttributeValue(String aName, String aValue)
    {
        mm_properties.setProperty(aName, aValue);
    }

    public String getNodeName()
    {
        return "WP";
    }

    public String getNodeValue()
    {
        return null;
    }

    public Enumeration getChildren()
    {
        // A leaf node: both getChildren variants return an empty enumeration.
        return Collections.enumeration(Collections.EMPTY_LIST);
    }

    public Enumeration getChildren(String aName)
    {
        return getChildren();
    }

    public void store() throws PortalRuntimeException
    {
    }

    public void init(IResourceInformation aResourceInformation)
    {
    }

    public IResourceInformation getResourceInformation()
    {
        // No resource information is kept; init ignores its argument and isAvailable reports true.
        return null;
    }

    public boolean isAvailable()
    {
        return true;
    }
}
