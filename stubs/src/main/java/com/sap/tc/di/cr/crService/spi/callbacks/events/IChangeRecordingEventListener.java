/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A listener to the service's events for an application type.
 */
package com.sap.tc.di.cr.crService.spi.callbacks.events;

public interface IChangeRecordingEventListener {

    public void fireChangeRecordingEvent(IChangeRecordingEvent event);
}
