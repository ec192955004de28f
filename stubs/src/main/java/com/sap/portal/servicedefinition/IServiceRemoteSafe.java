package com.sap.portal.servicedefinition;

/**
 * Stand-in for the portal runtime's marker of a service that may be called remotely.
 */
public interface IServiceRemoteSafe {
}
