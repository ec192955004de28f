/*
 * Stand-in for the user-management API (com.sap.security.api), which no registry serves: only the members the project calls.
 */
package com.sap.security.api;

public class NoSuchPCDRoleException extends NoSuchRoleException {
}
