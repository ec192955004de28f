package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IEventListenerComponent;
import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.component.IPortalComponentConfig;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentInit;
import com.torberel.portal.prt.component.IPortalComponentInitContext;
import com.torberel.portal.prt.component.IPortalComponentProfile;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.deployment.descriptor.IApplication;
import com.torberel.portal.prt.deployment.descriptor.IConfiguration;
import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.IPortalNode;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * A deployed portal component: its one instance, its descriptor's component-config and
 * component-profile, and the personalized profile values each user stored for it.
 */
public class ComponentContext implements IPortalComponentContext, IPortalComponentInitContext, IPortalComponentConfig
{
    private final PortalRuntimeCore mm_core;
    private final IApplication mm_application;
    private final String mm_name;
    private final IPortalComponent mm_component;
    /**
     * Component attributes. Hashtable rejects null keys and values, so putValue with either throws
     * NullPointerException.
     */
    private final Hashtable mm_values = new Hashtable();
    /**
     * Each entry is the event type and the prefix filter joined by "/", e.g. "click" and "x" give
     * "click/x". unregister must pass the same pair, and it removes one occurrence.
     */
    private final Vector mm_registrations = new Vector();
    /**
     * The personalized profile values (Properties) by the unique ID of the user who stored them.
     */
    private final Map mm_personalized = new HashMap();
    /**
     * The unique ID of the user of the request this thread serves, set by the request manager for
     * the request cycle.
     */
    static final ThreadLocal m_user = new ThreadLocal();

    /**
     * Creates the component from the class named by "ClassName"; a component of type "jsp" without
     * a class renders its JSP.
     */
    ComponentContext(PortalRuntimeCore core, IApplication application, String name)
    {
        // The fields are assigned before the try block because the error message calls
        // getComponentName, which reads mm_application and mm_name.
        mm_core = core;
        mm_application = application;
        mm_name = name;
        String className = application.getComponentClassName(name);
        try {
            // The JSP component is used only when no class is configured and the type is "jsp" in
            // any case. Otherwise the class named by className is loaded through the core and
            // instantiated.
            if (className == null && "jsp".equalsIgnoreCase(application.getComponentType(name)))
                mm_component = new JspComponent();
            else
                mm_component = (IPortalComponent) core.loadClass(className).newInstance();
        } catch (Exception e) {
            throw new PortalRuntimeException("Portal component " + getComponentName() + " cannot be created", e);
        }
        // The component is initialized in the constructor. Components implementing
        // IPortalComponentInit receive this context, and others get the plain init().
        if (mm_component instanceof IPortalComponentInit)
            ((IPortalComponentInit) mm_component).init(this);
        else
            mm_component.init();
    }

    /**
     * The personalized values of the user of this thread's request.
     */
    Properties getPersonalized()
    {
        // The map is shared by all request threads, hence the lock. Without a user set on this
        // thread the key is null, and HashMap stores all such values under one shared entry.
        synchronized (mm_personalized) {
            Properties values = (Properties) mm_personalized.get(m_user.get());
            if (values == null)
                mm_personalized.put(m_user.get(), values = new Properties());
            return values;
        }
    }

    IConfiguration getDefaultProfile()
    {
        return mm_application.getProfile(mm_name);
    }

    IConfiguration getConfiguration()
    {
        return mm_application.getConfiguration(mm_name);
    }

    public IPortalComponent getComponent()
    {
        return mm_component;
    }

    public String getContextName()
    {
        return getComponentName();
    }

    public String getComponentName()
    {
        return mm_application.getName() + "." + mm_name;
    }

    public IPortalComponentProfile getProfile()
    {
        // A new profile view is created on every call.
        return new ComponentProfile(this);
    }

    /**
     * The bundle named by the profile's ResourceBundleName, else "localization", in the
     * application's folder.
     */
    public ResourceBundle getResourceBundle(Locale locale)
    {
        // An unset bundle name falls back to the default bundle.
        String name = getProfile().getResourceBundleName();
        if (name == null)
            name = IPortalComponentProfile.DEFAULT_RESOURCE_BUNDLE;
        return ResourceBundle.getBundle(PortalRuntimeCore.APPS_FOLDER + "/" + getApplicationName() + "/" + name, locale,
            mm_component.getClass().getClassLoader(), BUNDLE_PATHS);
    }

    /**
     * Application names hold dots, so a bundle's name is its resource path as it stands: the
     * default lookup would read the dots as package separators.
     */
    private static final ResourceBundle.Control BUNDLE_PATHS = new ResourceBundle.Control()
    {
        // Only properties files are looked up; class-based bundles are never tried.
        public List getFormats(String baseName)
        {
            return FORMAT_PROPERTIES;
        }

        public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
            throws IOException
        {
            // For example, base name "a/b.c/localization" and locale "de" read
            // "a/b.c/localization_de.properties". Returning null lets ResourceBundle fall back to
            // the next candidate locale.
            InputStream in = loader.getResourceAsStream(toBundleName(baseName, locale) + ".properties");
            if (in == null)
                return null;
            try {
                return new PropertyResourceBundle(in);
            } finally {
                // The stream is closed even when parsing throws.
                in.close();
            }
        }
    };

    public void putValue(String key, Object value)
    {
        mm_values.put(key, value);
    }

    public Object getValue(String key)
    {
        return mm_values.get(key);
    }

    public void removeValue(String key)
    {
        mm_values.remove(key);
    }

    public Enumeration getAttributeNames()
    {
        return mm_values.keys();
    }

    public void register(String eventType, String uidPrefixFilter)
    {
        mm_registrations.add(eventType + "/" + uidPrefixFilter);
    }

    public void unregister(String eventType, String uidPrefixFilter)
    {
        mm_registrations.remove(eventType + "/" + uidPrefixFilter);
    }

    public void initialize(IPortalNode component, INode hostingFolder)
    {
    }

    public void fireEvent(IPortalComponentEvent evt, IPortalComponentRequest request)
    {
        // Events reach only components implementing IEventListenerComponent; the stored
        // registrations are not consulted here.
        if (mm_component instanceof IEventListenerComponent)
            ((IEventListenerComponent) mm_component).handleEvent(request, evt);
    }

    public IPortalComponentEvent createComponentEvent(IPortalComponentRequest request, String eventType, String uid)
    {
        return new ComponentEvent(eventType, uid, this);
    }

    /**
     * A resource of the component's application; its source is its path in the web application.
     * JSPs are private resources, under WEB-INF, that only the portal runs.
     */
    IResource getResource(String type, String path)
    {
        return mm_core.getResource(getApplicationName(), getComponentName(), type, path);
    }

    public String getApplicationName()
    {
        return mm_application.getName();
    }

    // IPortalComponentInitContext

    public IPortalComponentConfig getComponentConfig()
    {
        // This context also serves as the component's configuration.
        return this;
    }

    // IPortalComponentConfig

    public String getProperty(String name)
    {
        // The value is read from the descriptor's configuration on every call.
        return getConfiguration().getPropertyValue(name);
    }

    public Enumeration getProperties()
    {
        return ServiceContext.names(getConfiguration());
    }
}
