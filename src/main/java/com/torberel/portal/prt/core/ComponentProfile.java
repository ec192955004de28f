/*
 * Resolves each property in three layers: first a pending change in mm_changes, then the current
 * user's personalized Properties from the context, then the descriptor's default profile. Changes
 * and resets stay inside this object until store copies them into the personalized Properties and
 * clears them. Attribute lookups and the property name list read only the default profile, never
 * personalized values. Each getXxx shortcut is getProperty on a fixed key, and the value methods
 * pass through to the context's shared values.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPropertyDescriptor;
import com.torberel.portal.prt.deployment.descriptor.IProperty;
import com.torberel.portal.prt.runtime.IPortalConstants;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * A component's profile as one request sees it: the descriptor's component-profile overlaid by the
 * personalized values that the request's user stored. setProperty and resetProperty take effect for
 * that user at store().
 */
public class ComponentProfile implements IPortalComponentProfile
{
    /**
     * Sentinel change value meaning "back to the default". It is compared by identity, so no
     * String a caller sets can be mistaken for it.
     */
    private static final Object RESET = new Object();
    private final ComponentContext mm_context;
    /**
     * ComponentContext.getProfile creates a new profile on every call, so pending changes live in
     * one instance and another profile does not see them before store.
     */
    private final Map mm_changes = new HashMap();

    ComponentProfile(ComponentContext context)
    {
        mm_context = context;
    }

    private IProperty getDefault(String name)
    {
        return mm_context.getDefaultProfile().getProperty(name);
    }

    public Enumeration getProperties()
    {
        return ServiceContext.names(mm_context.getDefaultProfile());
    }

    public String getProperty(String name)
    {
        // Trace: after setProperty("title", "X") this returns "X". After resetProperty("title") it
        // returns the default even if the user has a personalized title. A null change value falls
        // through to the lines below.
        Object changed = mm_changes.get(name);
        if (changed != null)
            return changed == RESET ? mm_context.getDefaultProfile().getPropertyValue(name) : (String) changed;
        // The personalized layer belongs to the user bound to the current thread; outside a
        // request cycle that is whatever m_user holds, possibly the entry stored under a null key.
        String personalized = mm_context.getPersonalized().getProperty(name);
        return personalized != null ? personalized : mm_context.getDefaultProfile().getPropertyValue(name);
    }

    /**
     * A property is personalizable when its "personalization" attribute is "dialog".
     */
    public boolean isPersonalizableProperty(String name)
    {
        // The constant is the receiver of equals, so a property without the attribute gives false
        // instead of throwing.
        return PROFILE_ATTRIBUTE_PERSONALIZATION_DIALOG.equals(getPropertyAttribute(name, PROFILE_ATTRIBUTE_PERSONALIZATION));
    }

    public void setProperty(String name, String value)
    {
        // The value must not be null: the personalized store is a Properties, and putting a null
        // value into it at store() throws NullPointerException.
        mm_changes.put(name, value);
    }

    public void resetProperty(String name)
    {
        // Sets and resets of one name overwrite each other in the map, so the last call before
        // store() wins.
        mm_changes.put(name, RESET);
    }

    public Enumeration getPropertyAttributes(String name)
    {
        Vector names = new Vector();
        IProperty property = getDefault(name);
        // The guard is re-evaluated on each pass, so a name missing from the default profile, or a
        // property with no nested properties, yields an empty enumeration.
        for (int i = 0; property != null && property.getProperties() != null && i < property.getProperties().getLength(); i++)
            names.add(property.getProperties().item(i).getName());
        return names.elements();
    }

    public String getPropertyAttribute(String name, String attributeName)
    {
        IProperty property = getDefault(name);
        // Null when either the property or its attribute is missing from the default profile.
        IProperty attribute = property != null ? property.getProperty(attributeName) : null;
        return attribute != null ? attribute.getValue() : null;
    }

    public void store() throws PortalRuntimeException
    {
        Properties personalized = mm_context.getPersonalized();
        // getPersonalized only locks the map while it looks up the entry; holding this user's
        // Properties here applies all the changes as one step against other code that synchronizes
        // on the same object.
        synchronized (personalized) {
            for (Iterator it = mm_changes.entrySet().iterator(); it.hasNext();) {
                Map.Entry change = (Map.Entry) it.next();
                if (change.getValue() == RESET)
                    personalized.remove(change.getKey());
                else
                    personalized.put(change.getKey(), change.getValue());
            }
        }
        // Clearing means later reads fall through to the values just stored, and a second store()
        // does not apply them again.
        mm_changes.clear();
    }

    public String getComponentName()
    {
        return mm_context.getComponentName();
    }

    public String getLocalDeploymentFolder()
    {
        return null;
    }

    public Enumeration getAttributeNames()
    {
        // The attribute names are the default profile's property names, so a personalized-only key
        // is not listed.
        return getProperties();
    }

    public String getAttributeValue(String name)
    {
        return getProperty(name);
    }

    public void setAttributeValue(String name, String value)
    {
        setProperty(name, value);
    }

    public String getClassName()
    {
        // The class name is read from the component's configuration through the context, not from
        // the profile layers above.
        return mm_context.getProperty(PROFILE_KEY_CLASSNAME);
    }

    public IPropertyDescriptor getPropertyDescriptor(final String name)
    {
        // Null for a name the default profile lacks, even when the user has a personalized value
        // under it.
        if (getDefault(name) == null)
            return null;
        return new IPropertyDescriptor() {
            public String getValue() {
                // The descriptor reads through getProperty on each call, so later setProperty or
                // resetProperty calls on this profile show up in it.
                return getProperty(name);
            }

            public String getName() {
                return name;
            }

            public String getType() {
                return getPropertyAttribute(name, PROFILE_ATTRIBUTE_TYPE);
            }

            public String getAttributeValue(String attribute) {
                return getPropertyAttribute(name, attribute);
            }
        };
    }

    public String getCodeLink() { return getProperty(PROFILE_KEY_CODELINK); }
    public String getResourceBundleName() { return getProperty(PROFILE_KEY_RESOURCEBUNDLENAME); }
    public String getHelpName() { return getProperty(PROFILE_KEY_HELPNAME); }
    public String getTitle() { return getProperty(PROFILE_KEY_TITLE); }
    public String getDescription() { return getProperty(PROFILE_KEY_DESCRIPTION); }
    /**
     * Visible unless the value is "false" in any letter case, so a missing property means visible;
     * requireIsolation below is the reverse and needs an explicit "true".
     */
    public boolean isVisible() { return !"false".equalsIgnoreCase(getProperty(PROFILE_KEY_ISVISIBLE)); }
    public String getContentLink() { return getProperty(PROFILE_KEY_CONTENTLINK); }
    public String getContentType() { return getProperty(PROFILE_KEY_CONTENTTYPE); }
    public String getXSL() { return getProperty(PROFILE_KEY_XSL); }
    public String getXSLLink() { return getProperty(PROFILE_KEY_XSLLINK); }
    public boolean requireIsolation() { return "true".equalsIgnoreCase(getProperty(PROFILE_KEY_REQUIREISOLATION)); }
    public String getDeviceType() { return getProperty(PROFILE_KEY_DEVICETYPE); }
    public String getPersonalizationLink() { return getProperty(PROFILE_KEY_PERSONALIZATIONLINK); }
    public String getDetailLink() { return getProperty(PROFILE_KEY_DETAILLINK); }
    public String getSupportLink() { return getProperty(PROFILE_KEY_SUPPORTLINK); }
    public String getSupportAttributes() { return getProperty(PROFILE_KEY_SUPPORTATTRIBUTES); }

    public String getProfileName()
    {
        // The same constant name whatever the user or component.
        return IPortalConstants.DEFAULT_PROFILE_NAME;
    }

    public void removeValue(String key)
    {
        // These values sit in the context's single Hashtable, which every profile and request of
        // the component shares; they are not per-user personalization and store() does not touch
        // them.
        mm_context.removeValue(key);
    }

    public void putValue(String key, Object value)
    {
        mm_context.putValue(key, value);
    }

    public Object getValue(String key)
    {
        return mm_context.getValue(key);
    }
}
