package com.torberel.portal.prt.service;

/**
 * A service might be a pure service or a private service. A private service 
 * (e.g. a cache) typically collects resources in order to achieve a performance 
 * effect. It would therefore make sense to register a private service as an 
 * event listener in order to clean up these resources from time to time.
 * 
 * A private service must implement this interface if it should receive cleanup 
 * events; otherwise the event handler will ignore the service (services can be 
 * potentially mass information).
 */
public interface IServiceEventListener 
{
    /**
     * Notify the service that a cleanup operation is requested. The portal 
     * runtime can provide context information that could be used by the service 
     * to decide which resources to keep and which resources to discard. For 
     * this context information, see PortalRuntimeEvent.
     *
     * When calling this method, the portal usually uses a dedicated thread so 
     * that the service does not delay other processes. The service should not 
     * be concerned about acquiring additional resources in order to deliver the 
     * requested resources.
     *
     * If the service itself requires a residual level of resources to fill the 
     * et resources, the service must be written conservatively. This is 
     * necessary to avoid any abrupt diminishing returns of clienting performance 
     * when the system-wide resources are running low.
     */
    public void clean(int delta);    
}
