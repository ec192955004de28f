/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A software component version content is recorded for.
 */
package com.sap.tc.di.cr.crService.api.entities;

public interface ISoftwareComponentVersion {
}
