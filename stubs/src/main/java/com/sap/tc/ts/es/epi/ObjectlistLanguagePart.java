/*
 * Stand-in for the transport system's API (com.sap.tc.ts), which no registry serves. The texts of an object list entry in one language.
 */
package com.sap.tc.ts.es.epi;

public abstract class ObjectlistLanguagePart {

    public abstract String getLanguage();

    public abstract String getAdditionalInfo();

    public abstract String getObjectName();

    public abstract String getObjectCaption();
}
