/*
 * Gives one service of one application access to its descriptor settings and to the portal
 * runtime. Resource and path methods build paths under the portalapps folder for that application:
 * public ones from the web application root, private ones under WEB-INF, resolved with the servlet
 * context's getRealPath. Service lookups go to the runtime core, and loggers come from
 * PortalRuntime. Configuration and profile views are new wrappers over the descriptor's
 * configuration, fetched at each call to getServiceConfig or getServiceProfile.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.deployment.descriptor.IApplication;
import com.torberel.portal.prt.deployment.descriptor.IConfiguration;
import com.torberel.portal.prt.deployment.descriptor.IStorableConfiguration;
import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.registry.PortalRegistry;
import com.torberel.portal.prt.resource.IPropertiesResource;
import com.torberel.portal.prt.resource.IResource;
import com.torberel.portal.prt.runtime.PortalException;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfig;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.IServiceId;
import com.torberel.portal.prt.service.IServiceProfile;
import com.torberel.portal.prt.service.ServiceException;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * What a portal service gets at init: its descriptor's service-config and service-profile, its
 * names, and the portal's services, loggers and workplace properties.
 */
public class ServiceContext implements IServiceContext
{
    private final PortalRuntimeCore mm_core;
    private final IApplication mm_application;
    /**
     * Short name of the service within its application, not the full key.
     */
    private final String mm_serviceName;

    ServiceContext(PortalRuntimeCore core, IApplication application, String serviceName)
    {
        mm_core = core;
        mm_application = application;
        mm_serviceName = serviceName;
    }

    /** The property names of a descriptor configuration. */
    static Enumeration names(IConfiguration configuration)
    {
        // A null configuration gives an empty enumeration.
        Vector names = new Vector();
        for (int i = 0; configuration != null && i < configuration.getLength(); i++)
            names.add(configuration.item(i).getName());
        return names.elements();
    }

    public IResource getResource(String rid, String lid, String lally)
    {
        // The third argument is not used.
        return getResource(rid, lid);
    }

    public IResource getResource(String rid, String lid)
    {
        // lid is appended after a slash as given: "img/a.gif" in application "news" gives
        // "/portalapps/news/img/a.gif".
        String path = "/" + PortalRuntimeCore.APPS_FOLDER + "/" + getApplicationName() + "/" + lid;
        // The source is a file system path, null when the web application is not unpacked, which
        // makes the resource unavailable; the URL is built as in getWebResourcePath.
        return new Resource(rid, mm_core.getServletContext().getRealPath(path), null, getWebResourcePath(lid));
    }

    public IResource getResource(String rid, File file)
    {
        return mm_core.getResource(rid, file);
    }

    public String getWorkplaceProperty(String key, String def)
    {
        try {
            // Looks up the registry entry "WP" on every call; a missing key or a failed lookup
            // gives the default.
            String value = ((IPropertiesResource) PortalRegistry.getInstance().lookup("WP")).getAttributeValue(key);
            return value != null ? value : def;
        } catch (NamingException e) {
            return def;
        }
    }

    public String getPrivateResourceHome()
    {
        // Null when the web application is not unpacked to disk.
        return mm_core.getServletContext().getRealPath("/WEB-INF/" + PortalRuntimeCore.APPS_FOLDER + "/" + getApplicationName());
    }

    public String getPrivateServicePath()
    {
        // Same folder as the private resource home.
        return getPrivateResourceHome();
    }

    public String getPublicServicePath()
    {
        return mm_core.getServletContext().getRealPath("/" + PortalRuntimeCore.APPS_FOLDER + "/" + getApplicationName());
    }

    public ILogger getLogger()
    {
        return PortalRuntime.getLogger();
    }

    public ILogger getLogger(String partition)
    {
        return PortalRuntime.getLogger(partition);
    }

    public ILogger getClassLogger(Class cls)
    {
        // Partitioned by the class's fully qualified name.
        return PortalRuntime.getLogger(cls.getName());
    }

    public IService getService(String key, IServiceId id) throws ServiceException
    {
        return mm_core.getService(key, id);
    }

    public IService getService(String key, IServiceConfiguration config) throws ServiceException
    {
        return mm_core.getService(key, config);
    }

    public IService getService(String key) throws ServiceException
    {
        return mm_core.getService(key);
    }

    public String getPropertyValue(String key)
    {
        // Read from the service-config, not from the profile.
        return getServiceConfig().getProperty(key);
    }

    public String getApplicationName()
    {
        return mm_application.getName();
    }

    public String getServiceName()
    {
        return mm_serviceName;
    }

    public IServiceConfig getServiceConfig()
    {
        // Fetched once per call; without a configuration the view answers null for every property
        // and lists none.
        final IConfiguration configuration = mm_application.getServiceConfiguration(mm_serviceName);
        return new IServiceConfig() {
            public String getProperty(String property) {
                return configuration != null ? configuration.getPropertyValue(property) : null;
            }

            public Enumeration getProperties() {
                return names(configuration);
            }
        };
    }

    public IServiceProfile getServiceProfile()
    {
        // setProperty changes the descriptor's configuration in memory; store persists it only
        // when it is storable and otherwise does nothing.
        final IConfiguration profile = mm_application.getServiceProfile(mm_serviceName);
        return new IServiceProfile() {
            public String getProperty(String key) {
                return profile.getPropertyValue(key);
            }

            public Enumeration getProperties() {
                return names(profile);
            }

            public void setProperty(String key, String value) {
                profile.setPropertyValue(key, value);
            }

            public void store() throws PortalException {
                if (profile instanceof IStorableConfiguration) {
                    try {
                        ((IStorableConfiguration) profile).store();
                    } catch (NamingException e) {
                        // Registry errors while storing are wrapped as PortalException.
                        throw new PortalException(e);
                    }
                }
            }
        };
    }

    public String getWebResourcePath(String uri)
    {
        // A browser path under the context path: context path "/portal", application "news" and
        // uri "img/a.gif" give "/portal/portalapps/news/img/a.gif".
        return mm_core.getServletContext().getContextPath() + "/" + PortalRuntimeCore.APPS_FOLDER + "/" + getApplicationName() + "/" + uri;
    }
}
