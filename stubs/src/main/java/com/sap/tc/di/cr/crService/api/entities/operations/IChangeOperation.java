/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A change operation: one user action that may change many objects.
 */
package com.sap.tc.di.cr.crService.api.entities.operations;

import java.util.Locale;

public interface IChangeOperation {

    /** The caption in the locale asked for, else in the first locale given. */
    public String getCaption(Locale locale);
}
