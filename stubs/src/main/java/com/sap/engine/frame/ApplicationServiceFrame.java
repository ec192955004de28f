/*
 * Stand-in for the application server's service frame (com.sap.engine.frame), which no registry serves:
 * the type the server starts and stops a service through. Only the members the project calls.
 */
package com.sap.engine.frame;

public interface ApplicationServiceFrame {

    public void start(ApplicationServiceContext serviceContext) throws ServiceException;

    public void stop() throws ServiceRuntimeException;
}
