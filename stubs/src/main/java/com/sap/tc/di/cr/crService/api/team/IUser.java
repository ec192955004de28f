/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A user of the change-recording service.
 */
package com.sap.tc.di.cr.crService.api.team;

public interface IUser {

    public String getName();
}
