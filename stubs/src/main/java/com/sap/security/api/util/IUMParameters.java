/*
 * Stand-in for the user-management API (com.sap.security.api.util), which no registry serves: only the members the project calls.
 * The user management's settings.
 */
package com.sap.security.api.util;

public interface IUMParameters {
    String get(String name, String defaultValue);

    String getDynamic(String name, String defaultValue);
}
