package com.torberel.portal.prt.service.factory;

import com.torberel.portal.prt.service.IService;
import com.torberel.portal.prt.service.IServiceConfiguration;
import com.torberel.portal.prt.service.IServiceContext;
import com.torberel.portal.prt.service.IServiceId;

/**
 * The service factory is a considered itself a service. It may also be registered in the 
 * service registry.  A service factory obviously must provide methods to retrieve a service. 
 * It takes two ways to retrieve a service, depending on whether the service should be 
 * instantiated "privately", for the exclusive use of a portal service instance, or whether 
 * the service should be instantiated "publicly" (globally accessible). In both cases, there is 
 * an option between using a configuration resource or using a service Id for retrieval 
 * of the service.
 * 
 * In simple terms: The "private" space (private contexts) offers simple isolation of services
 * per instance of a service, while the "public" (public context) facilitates the use of public
 * services.
 * 
 * The private context delivers a separate set of service instances to each service instance, 
 * while the public context delivers shared services. The classic isolation approach 
 * is provided by "private" services, while the more performance oriented approach 
 * is implemented with a "public" service.
 * 
 * For a distributed system, the idea of public services must be carefully investigated.
 */
public interface IServiceFactory extends IService 
{
    
    /**
     * Sets up the factory with its context, the private and public service roots, and an upper
     * bound on the number of private contexts it keeps.
     */
    public void init(IServiceContext svcContext, String privatePath, String publicPath, int maxPrivateContexts);
    /**
     * Returns a new private service instance. The lifecycle of this service is 
     * tied to the service that is calling this method. A service instance that was 
     * created with this method must not return any object that was obtained from 
     * this service instance. If this is necessary, then the service must be 
     * implemented as a public service.
     *
     * Voidsafety: The service returned is non-reference counted. The last destroy 
     * call to the service (for the given context) terminates the service.
     *
     * Proposition: The implementation of this method might actually look at a 
     * given location (e.g. a file path or class name declared in a configuration 
     * resource) and in all other respects be treated as a public service.
     */
    public IService newService (IServiceId svcId);
    
    /**
     * Returns a reference counted, public service instance. Unless ref counts is 
     * non-collapsing. If a "reallyDestroy" is called, service needs to be notified. 
     */
    public IService   get (IServiceId svcId);
    
    /**
     * Returns a reference counted service. Refer to [Public] for more information.
     */
    public IService   get (IServiceConfiguration svcConfig);
    
}
