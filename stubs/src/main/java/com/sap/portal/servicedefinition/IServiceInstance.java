package com.sap.portal.servicedefinition;

/**
 * Stand-in for the portal runtime's marker of a service instance that a creator hands out.
 */
public interface IServiceInstance {
}
