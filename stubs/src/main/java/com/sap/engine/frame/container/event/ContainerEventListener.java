/*
 * Stand-in for the application server's container events: told when services and interfaces come and go.
 */
package com.sap.engine.frame.container.event;

public interface ContainerEventListener {

    public void serviceStarted(String serviceName, Object serviceInterface);

    public void interfaceAvailable(String interfaceName, Object interfaceImpl);

    public void interfaceNotAvailable(String interfaceName);
}
