/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The change an object version records.
 */
package com.sap.tc.di.cr.crService.api.entities.changetype;

public enum EChangeType {
    CREATION, MODIFICATION, DELETION
}
