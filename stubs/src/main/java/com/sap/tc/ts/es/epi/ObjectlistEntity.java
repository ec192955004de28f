/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. One object in the object list of a transport entity.
 */
package com.sap.tc.ts.es.epi;

import com.sap.tc.ts.common.ResourceId;

import java.util.Collections;
import java.util.Iterator;

public abstract class ObjectlistEntity {

    public abstract String getObjectID();

    public abstract String getObjectType();

    public abstract String getObjectName();

    public abstract String getMasterLanguage();

    public abstract ResourceId getDetailsUiElement();

    public abstract Boolean isDeletion();

    public abstract long getLastModifiedAt();

    public abstract String getLastModifiedBy();

    public String getAdditionalInfo() {
        return null;
    }

    /** The ObjectlistLanguagePart elements; none by default. */
    public Iterator getLanguageParts() {
        return Collections.emptyList().iterator();
    }

    public Boolean isCompletelyContained() {
        return Boolean.FALSE;
    }
}
