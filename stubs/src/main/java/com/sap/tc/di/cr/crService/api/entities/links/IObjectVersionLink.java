/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A reference to an object version with its main data.
 */
package com.sap.tc.di.cr.crService.api.entities.links;

import com.sap.guid.GUID;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;

public interface IObjectVersionLink {

    public IObjectKey getObjectKey();

    public GUID getObjectVersionId();

    public String getName();

    public String getType();

    public EChangeType getChangeType();
}
