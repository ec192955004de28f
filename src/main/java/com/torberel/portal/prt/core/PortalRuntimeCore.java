/*
 * Deploys the portal applications found on the class path, keeps them by name, and lazily creates
 * and caches the services and component contexts they declare. Lookups use keys of the form
 * application.name: the part before the last dot picks the application and the last segment picks
 * the service or component in it. deployAll reads every descriptor and binds its registry entries
 * first, and only then starts the startup services, so a startup service can reach any deployed
 * application. The constructor installs this object as the PortalRuntime resources and logger
 * context; destroy tears down services and components and clears both.
 */
package com.torberel.portal.prt.core;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.component.IPortalComponent;
import com.torberel.portal.prt.deployment.DeploymentException;
import com.torberel.portal.prt.deployment.descriptor.Descriptor;
import com.torberel.portal.prt.deployment.descriptor.IApplication;
import com.torberel.portal.prt.deployment.descriptor.IEntry;
import com.torberel.portal.prt.deployment.descriptor.IEntryList;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.IPortalRuntimeResources;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceId;
import com.torberel.portal.prt.service.ServiceException;
import com.torberel.portal.prt.util.StandardEditDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TreeMap;
import java.util.jar.JarEntry;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.servlet.ServletContext;

/**
 * The portal runtime: deploys the portal applications found as portalapps/&lt;name&gt;/portalapp.xml on
 * the class path, binds their registry entries, starts and hands out their services, and loads their
 * components. It sets the statics of PortalRuntime.
 */
public class PortalRuntimeCore extends PortalRuntime implements IPortalRuntimeResources
{
    /**
     * Folder name used on the class path for descriptors, in the web application for public
     * resources, and under WEB-INF for JSPs.
     */
    public static final String APPS_FOLDER = "portalapps";
    /**
     * Logging location for deployment messages and registry binding warnings.
     */
    private static final Location mm_location = Location.getLocation(PortalRuntimeCore.class);

    /**
     * Deployed applications by name; being a TreeMap, startup services start in alphabetical order
     * of application name. Deploying a name again replaces the earlier entry.
     */
    private final Map mm_applications = new TreeMap();
    /**
     * Created services by full key; a Hashtable, so the unlocked first read in getService is
     * itself synchronized.
     */
    private final Hashtable mm_services = new Hashtable();
    /**
     * Component contexts by full key, filled on first lookup.
     */
    private final Hashtable mm_components = new Hashtable();
    private final ServletContext mm_servletContext;
    /**
     * Loader for descriptors, service classes and the portal resource bundle.
     */
    private final ClassLoader mm_loader;

    PortalRuntimeCore(ServletContext servletContext, ClassLoader loader)
    {
        mm_servletContext = servletContext;
        mm_loader = loader;
        // Sets the PortalRuntime statics; getCore reads m_resources back, so it answers only
        // between construction and destroy.
        m_loggerContext = new CoreLogger("portal");
        m_resources = this;
    }

    static PortalRuntimeCore getCore()
    {
        // Returns null after destroy has cleared the static.
        return (PortalRuntimeCore) m_resources;
    }

    ServletContext getServletContext()
    {
        return mm_servletContext;
    }

    // deployment

    /**
     * Reads every portalapps/&lt;name&gt;/portalapp.xml on the class path (folders and jars).
     */
    void deployAll() throws IOException, DeploymentException
    {
        // getResources yields every class path root that holds a portalapps entry, so folders and
        // several jars can each contribute applications.
        Enumeration roots = mm_loader.getResources(APPS_FOLDER);
        while (roots.hasMoreElements()) {
            URL root = (URL) roots.nextElement();
            if ("file".equals(root.getProtocol())) {
                // The URL path is percent-encoded, so it is decoded before use as a file name;
                // listFiles gives null when the path is no readable directory, which the loop
                // guard treats as empty.
                File[] apps = new File(URLDecoder.decode(root.getPath(), "UTF-8")).listFiles();
                for (int i = 0; apps != null && i < apps.length; i++)
                    if (new File(apps[i], "portalapp.xml").isFile())
                        deploy(apps[i].getName());
            } else if ("jar".equals(root.getProtocol())) {
                // Every entry of the jar is scanned, not only those below the root URL.
                Enumeration entries = ((JarURLConnection) root.openConnection()).getJarFile().entries();
                while (entries.hasMoreElements()) {
                    String name = ((JarEntry) entries.nextElement()).getName();
                    // Takes what lies between the prefix and the descriptor name:
                    // "portalapps/news/portalapp.xml" gives "news", and
                    // "portalapps/a/b/portalapp.xml" gives "a/b".
                    if (name.startsWith(APPS_FOLDER + "/") && name.endsWith("/portalapp.xml"))
                        deploy(name.substring(APPS_FOLDER.length() + 1, name.length() - "/portalapp.xml".length()));
                }
            }
        }
        // Startup services are created only after all descriptors are read; the key joins the
        // application name and the listed service name, and a service that cannot be created ends
        // deployAll with the ServiceException from getService.
        for (Iterator it = mm_applications.values().iterator(); it.hasNext();) {
            IApplication application = (IApplication) it.next();
            for (Iterator names = application.getStartupServiceNames().iterator(); names.hasNext();)
                getService(application.getName() + "." + names.next());
        }
    }

    void deploy(String applicationName) throws IOException, DeploymentException
    {
        // Read through the loader rather than the file system, so the same call serves folders and
        // jars.
        InputStream in = mm_loader.getResourceAsStream(APPS_FOLDER + "/" + applicationName + "/portalapp.xml");
        if (in == null)
            throw new DeploymentException("no portalapp.xml for application " + applicationName);
        Descriptor descriptor = new Descriptor(applicationName);
        // The stream is closed whether or not load succeeds; a load failure propagates to the
        // caller and the application is not stored.
        try {
            descriptor.load(in, applicationName);
        } finally {
            in.close();
        }
        IApplication application = descriptor.getApplication();
        // Binding errors are only logged, so an application is stored even when some of its
        // entries could not be bound.
        bindEntries(application);
        mm_applications.put(applicationName, application);
        mm_location.infoT("deployed portal application " + applicationName);
    }

    /**
     * A registry entry binds its name under its path. The value of a service or component entry
     * is the key of that service or component, "&lt;application&gt;.&lt;name&gt;".
     */
    private void bindEntries(IApplication application)
    {
        IEntryList entries = application.getEntries();
        // A null entry list is treated as empty.
        for (int i = 0; entries != null && i < entries.getLength(); i++) {
            IEntry entry = entries.item(i);
            // An entry may name another application, whose name then goes into the key instead of
            // the declaring one.
            String appName = entry.getApplicationName() != null ? entry.getApplicationName() : application.getName();
            // Example: a service entry "mail" in application "news" binds the value "news.mail";
            // an entry of any other type binds just its name.
            String value = "service".equals(entry.getType()) || "component".equals(entry.getType())
                ? appName + "." + entry.getName() : entry.getName();
            try {
                // The path must name a registry Context; a failed lookup, or bind on a name
                // already bound, raises NamingException and is logged as a warning, and the loop
                // goes on with the next entry.
                Context context = (Context) PortalRegistry.getInstance().lookup(entry.getPath());
                // Only a rebind flag of "true", in any letter case, replaces an existing binding.
                if ("true".equalsIgnoreCase(entry.getRebind()))
                    context.rebind(entry.getName(), value);
                else
                    context.bind(entry.getName(), value);
            } catch (NamingException e) {
                mm_location.traceThrowableT(Severity.WARNING, "failed to bind registry entry " + entry.getPath() + "/" + entry.getName(), e);
            }
        }
    }

    IApplication getApplication(String name)
    {
        return (IApplication) mm_applications.get(name);
    }

    /**
     * Finds the application of a key "&lt;application&gt;.&lt;name&gt;"; the name is the last segment.
     */
    IApplication getApplicationOfKey(String key)
    {
        // Splits at the last dot, so application names may themselves contain dots: "a.b.svc"
        // looks up application "a.b". A key without a dot, or whose only dot is first, gives null.
        int dot = key.lastIndexOf('.');
        return dot > 0 ? getApplication(key.substring(0, dot)) : null;
    }

    static String getNameOfKey(String key)
    {
        // Without a dot lastIndexOf gives -1, so the whole key is returned: "news.mail" gives
        // "mail", and "mail" gives "mail".
        return key.substring(key.lastIndexOf('.') + 1);
    }

    Class loadClass(String className) throws ClassNotFoundException
    {
        // Initializes the class while loading it, so its static initializers run here.
        return Class.forName(className, true, mm_loader);
    }

    // services

    public IService getService(String key)
    {
        // Fast path without the lock; the second lookup under the lock keeps two threads from both
        // creating the same service.
        IService service = (IService) mm_services.get(key);
        if (service != null)
            return service;
        synchronized (mm_services) {
            service = (IService) mm_services.get(key);
            if (service == null) {
                IApplication application = getApplicationOfKey(key);
                String className = application != null ? application.getServiceClassName(getNameOfKey(key)) : null;
                // Reached both for an unknown application and for a service its descriptor does
                // not declare.
                if (className == null)
                    throw new ServiceException("Portal service not found: " + key);
                try {
                    // Requires a public no-argument constructor; any failure while creating is
                    // wrapped in ServiceException.
                    service = (IService) loadClass(className).newInstance();
                } catch (Exception e) {
                    throw new ServiceException("Portal service " + key + " cannot be created", e);
                }
                service.init(new ServiceContext(this, application, getNameOfKey(key)));
                // Cached after init and before afterInit, so a lookup of the same key from inside
                // afterInit returns this instance; if init throws, nothing is cached and the next
                // call tries again.
                mm_services.put(key, service);
                service.afterInit();
            }
            return service;
        }
    }

    public IService getService(String aServiceName, IServiceId aServiceId)
    {
        // The service id is not used; lookup is by name alone.
        return getService(aServiceName);
    }

    public IService getService(String aServiceName, IServiceConfiguration aConfiguration)
    {
        IService service = getService(aServiceName);
        // The one cached instance is reconfigured on every call, so the configuration reaches
        // every user of that service.
        service.configure(aConfiguration);
        return service;
    }

    // components

    ComponentContext getComponentContext(String key)
    {
        // Same locking pattern as getService; a component is checked only against its descriptor,
        // and its context is created once per key and then shared.
        ComponentContext context = (ComponentContext) mm_components.get(key);
        if (context != null)
            return context;
        synchronized (mm_components) {
            context = (ComponentContext) mm_components.get(key);
            if (context == null) {
                IApplication application = getApplicationOfKey(key);
                if (application == null || application.getComponent(getNameOfKey(key)) == null)
                    throw new PortalRuntimeException("Portal component not found: " + key);
                context = new ComponentContext(this, application, getNameOfKey(key));
                mm_components.put(key, context);
            }
            return context;
        }
    }

    // IPortalRuntimeResources

    public ResourceBundle getPortalBundle(Locale aLocale)
    {
        // Found through the application loader, with the usual locale fallback of
        // ResourceBundle.getBundle.
        return ResourceBundle.getBundle("com.torberel.portal.prt.core.portal", aLocale, mm_loader);
    }

    public IPortalComponent getDefaultPersonalizationDelegate()
    {
        // A new edit dialog on each call.
        return new StandardEditDialog();
    }

    /**
     * A resource of an application; its source is its path in the web application. JSPs are
     * private resources, under WEB-INF, that only the portal runs.
     */
    IResource getResource(String application, String component, String type, String path)
    {
        // Adds a slash only when the path lacks one: application "news" with "img/a.gif" or
        // "/img/a.gif" both give "/portalapps/news/img/a.gif".
        String source = "/" + APPS_FOLDER + "/" + application + (path.startsWith("/") ? "" : "/") + path;
        // A JSP gets no URL, only its source under WEB-INF.
        if (IResource.JSP.equals(type))
            return new Resource(type, "/WEB-INF" + source, component, null);
        // Other types get a browser URL of context path plus source, e.g.
        // "/portal/portalapps/news/img/a.gif" under context path "/portal".
        return new Resource(type, source, component, mm_servletContext.getContextPath() + source);
    }

    /**
     * A resource of the application that a key names: an application, or a component or service
     * "&lt;application&gt;.&lt;name&gt;" of one.
     */
    IResource getResource(String key, String type, String path)
    {
        // Tried first as an application name, then as application.name; if neither matches, the
        // key itself is used as the application name. "news" gives application "news" with
        // component name "news"; "news.list" gives application "news" with component "list".
        IApplication application = getApplication(key);
        if (application == null)
            application = getApplicationOfKey(key);
        return getResource(application != null ? application.getName() : key, getNameOfKey(key), type, path);
    }

    public IResource getResource(String aType, File aFile)
    {
        // The source is the file path as given, with no component and no URL.
        return new Resource(aType, aFile.getPath(), null, null);
    }

    public String getPath(LocationType aLocationType)
    {
        File location = getLocation(aLocationType);
        // Null whenever getLocation is null.
        return location != null ? location.getPath() : null;
    }

    /**
     * All locations are the web application's folder; null when it is not unpacked.
     */
    public File getLocation(LocationType aLocationType)
    {
        // The location type is not consulted; getRealPath gives null when the web application is
        // not unpacked to disk.
        String path = mm_servletContext.getRealPath("/");
        return path != null ? new File(path) : null;
    }

    void destroy()
    {
        // Services are destroyed before components; an exception from one destroy call ends the
        // method before the rest are destroyed or the statics cleared.
        for (Enumeration e = mm_services.elements(); e.hasMoreElements();)
            ((IService) e.nextElement()).destroy();
        mm_services.clear();
        for (Enumeration e = mm_components.elements(); e.hasMoreElements();)
            ((ComponentContext) e.nextElement()).getComponent().destroy();
        mm_components.clear();
        // After this, getCore returns null.
        m_resources = null;
        m_loggerContext = null;
    }
}
