package com.torberel.portal.prt.service;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.resource.IResource;

import java.io.File;

/**
 * This interface provides a context for services such that it allows them 
 * service-related information. All information that is grouped under this 
 * interface is static. 
 */
public interface IServiceContext 
{
    /**
     * Looks up a resource and returns a resource bundle.
     * @param rid resource id
     * @param lid locking parameter
     * @param lally additional locking parameter
     * @return a resource bundle.
     */
    public IResource getResource (String rid, String lid, String lally);
    
    /**
     * Represents get Resource without the additional locking parameter.
     * @see #getResource(String, String, String)
     */
    public IResource getResource (String rid, String lid);
    
    /**
     * Returns the resource, given a file object. Mostly useful in tools only.
     * @param rid Name of the resource to return
     * @param file A system file from which to load the resource.
     * @return A resource object.
     */
    public IResource getResource (String rid, File file);

    /**
     * Returns def when the workplace property is not set, so callers always have a value to fall
     * back on.
     */
    public String getWorkplaceProperty(String key, String def);
    
    /**
     * Directory where a private service keeps its own resources, kept apart from other instances
     * of the same service type.
     */
    public String getPrivateResourceHome();
    /**
     * Root path under which private service instances are located; the factory receives the same
     * kind of path as privatePath in its init.
     */
    public String getPrivateServicePath();
    /**
     * Root path for shared, public services, matching publicPath in the factory's init; services
     * found here are shared between consumers.
     */
    public String getPublicServicePath();

    /**
     * Returns a logger that corresponds to the given service.
     * @return the logger of the service that is described.
     */
    public ILogger getLogger();
    
    /**
     * Returns a logger that corresponds to the given service and a partition of this service.
     * @return the logger of the service that is described.
     */
    public ILogger getLogger(String partition);
    
    
    /**
     * Returns a logger named after the given class, for services that log per implementation class
     * rather than per service or partition.
     */
    public ILogger getClassLogger(Class cls);
    
    /**
     * Returns a service for a given key -- this might be, for example, a file 
     * or an URL. This file or URL might contain a service configuration. In 
     * this case, the URL is used as a unique identifier. Dependent on the 
     * location of the service, a new instance might created, otherwise an 
     * existing instances might be returned.
     * @return the service that corresponds to the service Id.
     */
    public IService getService (String key, IServiceId id) throws ServiceException;

    /**
     * Returns a service for a given configuration object. In this case, the 
     * service configuration defines which service is supposed to be used. It 
     * basically contains the information of where the service is located (e.g. 
     * the ClassName).
     * @param config the configuration information for this service.
     * @return the service that corresponds to the service Id.
     */
    public IService getService (String key, IServiceConfiguration config) throws ServiceException;
    
    /**
     * Use this method if a single service should be surfaced.. 
     * @param key key for which service to get
     * @return service that belongs to given key
     * @throws ServiceException if there is a problem finding the service
     */
    public IService getService (String key) throws ServiceException;
    
    /**
     * Returns the value for any given key, to be used mostly to replace variables 
     * for the resource parser.
     * @param key any key 
     * @return the corresponding value.
     */
    public String getPropertyValue (String key);   
    
    /**
     * Returns the name of the application for which this service instance was 
     * instantiated. An application is a context, i.e. a set of portal components 
     * that operate on a single workset.
     */        
    public String getApplicationName();
    
    /**
     * Returns the name of the portal service to which this service instance is 
     * associated. A portal service is a set of portal components that are 
     * associated with each other closely together to provide some functionality.
     */            
    public String getServiceName();
    
    /**
     * Return configuration settings as defined in the service descriptions. 
     * The declared values might in turn refer to profile settings.
     */        
    public IServiceConfig getServiceConfig();

    /**
     * These settings relate to "profile" settings. This includes all information 
     * that might refer to role-specific information. A portal should be able to 
     * provide service profile information.
     */        
    public IServiceProfile getServiceProfile();
    
    /**
     * Returns the absolute URL for the server base.  It appends this with the server 
     * relative path 'uri'. If the base does not end in a slash ("/"), a missing slash 
     * is appended.
     * @param uri a server relative path, must not be null. The path can be an empty string.
     */        
    public String getWebResourcePath(String uri);
}
