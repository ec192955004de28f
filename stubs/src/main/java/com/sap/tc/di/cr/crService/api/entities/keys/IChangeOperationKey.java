/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The key of a change operation.
 */
package com.sap.tc.di.cr.crService.api.entities.keys;

public interface IChangeOperationKey {

    public String getKeyValue();
}
