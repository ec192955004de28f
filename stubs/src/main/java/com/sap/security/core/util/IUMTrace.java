/*
 * Stand-in for the user-management API's core (com.sap.security.core.util), which no registry serves: only the members the project calls.
 * The user management's trace.
 */
package com.sap.security.core.util;

public interface IUMTrace {
    boolean beInfo();

    void entering(String method, Object[] args);

    void infoT(String method, String message);

    void infoT(String method, Throwable exception);

    void infoT(String method, String message, Throwable exception);

    void infoT(String method, String message, Object[] args);

    void warningT(String method, String message, Throwable exception);
}
