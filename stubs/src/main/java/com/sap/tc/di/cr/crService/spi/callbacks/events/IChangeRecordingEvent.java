/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. An event of the change-recording service (e.g. an activation).
 */
package com.sap.tc.di.cr.crService.spi.callbacks.events;

public interface IChangeRecordingEvent {
}
