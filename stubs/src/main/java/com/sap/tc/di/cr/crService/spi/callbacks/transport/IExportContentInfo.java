/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. What an export for a transport holds.
 */
package com.sap.tc.di.cr.crService.spi.callbacks.transport;

public interface IExportContentInfo {
}
