/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A state of a change list or an object version.
 */
package com.sap.tc.di.cr.crService.api.states;

public interface IState {
}
