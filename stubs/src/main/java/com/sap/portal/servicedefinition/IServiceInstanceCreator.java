package com.sap.portal.servicedefinition;

/**
 * Stand-in for the portal runtime's interface of a service that hands out an instance per
 * caller.
 */
public interface IServiceInstanceCreator {
    IServiceInstance newInstance();

    void releaseInstances(IServiceInstance instance);

    boolean isInitiated();
}
