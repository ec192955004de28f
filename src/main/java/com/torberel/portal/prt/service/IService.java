package com.torberel.portal.prt.service;

/**
 * This interface represents a service that is available to whom it might concern. 
 * A service can be implemented as a system internal (private) service or as a 
 * public service. To access a service, you usually need a Service Id, which is 
 * a simple string (getKey). Other means of identifying services are handled 
 * separately. A private service typically operates on behalf (in context of) 
 * a given portal service instance (and in the context of a given ServiceContext) 
 * in order not to interfere with other services of the same type.
 */
public interface IService
{
    /**
     * Called by the service factory to initialize a service.
     */
    public void init(IServiceContext context);
    
    /**
     * Called by the service factory upon initializing the service is complete. 
     * Once this method had been called, the service should be ready for normal 
     * operation.
     */
    public void afterInit();
    
    /**
     * Typically occurs after init. This is an opportunity for the service to 
     * read specific configuration information.
     */
    public void configure(IServiceConfiguration config);
    
    /**
     * Called when the serviced is broken down, e.g. during portal shutdown. 
     * At that time the service should relinquish all resources (DB connections, 
     * file descriptors, etc).
     */
    public void destroy();

    /**
     * Called when the service is not used anymore by a particular consumer or method. 
     * Free only internally used resources, e.g. as opposed to external resources 
     * returned by the service.
     */	
    public void release();		
    
    /**
     * Returns the service information context that was with [init]
     */
    public IServiceContext getContext();

    /**
     * Returns the 'key' by which this service was obtained from the service 
     * factory. The scope of key is a specific portal service, and is not globally 
     * unique.
     */    
    public String getKey();		
}
