/*
 * Looks up an export handler by id and attribute table.
 */
package com.torberel.portal.transport;

import java.util.Hashtable;

public interface IExportHandlerFactory {
    public Object getExportHandler( String theExportHandlerId, Hashtable<?, ?> theExportAttributes );
}
