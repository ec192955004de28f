/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The states of a change list.
 */
package com.sap.tc.di.cr.crService.api.states;

public enum EChangeListState implements IState {
    OPEN, ACTIVATED, ATTACHED
}
