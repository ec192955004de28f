/*
 * Stand-in for the user-management API's user (com.sap.security.api), which no registry serves.
 * Written by the portal helper in its plainest form until the security helper lands the API.
 */
package com.sap.security.api;

public interface IUser {
}
