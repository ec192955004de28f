/*
 * Stand-in for the user-management API (com.sap.security.api.umap), which no registry serves: only the members the project calls.
 */
package com.sap.security.api.umap;

import com.sap.security.api.UMException;

public class NoLogonDataAvailableException extends UMException {
    public NoLogonDataAvailableException(String message) {
        super(message);
    }
}
