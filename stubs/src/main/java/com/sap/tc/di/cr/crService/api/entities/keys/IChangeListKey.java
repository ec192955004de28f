/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The key of a change list.
 */
package com.sap.tc.di.cr.crService.api.entities.keys;

public interface IChangeListKey {

    public String getKeyValue();
}
