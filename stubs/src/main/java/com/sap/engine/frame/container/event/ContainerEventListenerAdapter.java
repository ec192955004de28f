/*
 * Stand-in for the application server's container events: a listener that ignores every event.
 */
package com.sap.engine.frame.container.event;

public class ContainerEventListenerAdapter implements ContainerEventListener {

    public void serviceStarted(String serviceName, Object serviceInterface) {
    }

    public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
    }

    public void interfaceNotAvailable(String interfaceName) {
    }
}
