/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. A reference to a change list with its main data.
 */
package com.sap.tc.di.cr.crService.api.entities.links;

import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.states.IState;
import com.sap.tc.di.cr.crService.api.team.IUser;

public interface IChangeListLink {

    public IChangeListKey getChangeListKey();

    public String getName();

    public String getDescription();

    public IUser getIOwner();

    public IState getState();

    public boolean isDefault();
}
