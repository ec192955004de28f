/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. Selects change lists by owner; a null field selects all.
 */
package com.sap.tc.di.cr.crService.api.filter;

public class UserFilter {

    private final String userId;

    public UserFilter(String userId, String firstName, String lastName, String email, String teamId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
