/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The states of an object version: checked out (OPEN) or activated.
 */
package com.sap.tc.di.cr.crService.api.states;

public enum EObjectState implements IState {
    OPEN, ACTIVE
}
