/*
 * Stand-in for the user-management API (com.sap.security.api.umap.system), which no registry serves: only the members the project calls.
 */
package com.sap.security.api.umap.system;

public class ExceptionInImplementationException extends Exception {
}
