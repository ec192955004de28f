/*
 * Profile validation event that neither bubbles nor can be cancelled, carrying proposed profile
 * values, a separate map of error messages by property name, and the profile under validation.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.event.IProfileValidationEvent;
import com.torberel.portal.prt.pom.EventType;

import java.util.Hashtable;
import java.util.Properties;

/**
 * Carries new profile values to the listeners of a node, which may attach an error message to a
 * value they refuse.
 */
public class ProfileValidationEvent extends PomEvent implements IProfileValidationEvent
{
    /**
     * Proposed values; Properties refuses null names or values, so setPropertyValue needs both.
     */
    private final Properties mm_values = new Properties();
    /**
     * Errors by property name, kept apart from the values, so a name can carry an error with no
     * value. A null name or message throws NullPointerException.
     */
    private final Hashtable mm_errors = new Hashtable();
    private final IPortalComponentProfile mm_profile;

    ProfileValidationEvent(IPortalComponentProfile profile)
    {
        super(EventType.PROFILE_VALIDATION_EVENT, false, false);
        mm_profile = profile;
    }

    public java.util.Enumeration getPropertyNames()
    {
        return mm_values.propertyNames();
    }

    public String getPropertyValue(String name)
    {
        return mm_values.getProperty(name);
    }

    public void setPropertyValue(String name, String value)
    {
        mm_values.setProperty(name, value);
    }

    public void setPropertyErrorMessage(String name, String message)
    {
        mm_errors.put(name, message);
    }

    public String getPropertyErrorMessage(String name)
    {
        // Null when no error was set for the name.
        return (String) mm_errors.get(name);
    }

    public IPortalComponentProfile getComponentProfile()
    {
        return mm_profile;
    }
}
