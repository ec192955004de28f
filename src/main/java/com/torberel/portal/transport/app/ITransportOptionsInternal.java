package com.torberel.portal.transport.app;

/**
 * contains properties keys for transport service options
 * which are intended for internal use only 
 */

public interface ITransportOptionsInternal {
    
    /**
     * Option key to disable locking of the transported objects during import.
     */
    public static final String KEY_DISABLE_LOCKING =
        "com.sap.portal.pcd.gl.transport.disableLocking";
}
