/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A team of users that owns change lists together.
 */
package com.sap.tc.di.cr.crService.api.team;

public interface ITeam extends IUser {
}
