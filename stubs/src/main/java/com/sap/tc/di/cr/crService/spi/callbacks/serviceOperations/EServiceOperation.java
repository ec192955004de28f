/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The service operations an application callback is asked about.
 */
package com.sap.tc.di.cr.crService.spi.callbacks.serviceOperations;

public enum EServiceOperation {
    ACTIVATION, REVERT
}
