/*
 * Stand-in for the change-recording service's API (com.sap.tc.di.cr.crService), which no registry
 * serves. The callback an application registers for its type: asked before and
 * after each service operation on its objects, and to do their activation and revert.
 */
package com.sap.tc.di.cr.crService.spi.callbacks;

import com.sap.tc.di.cr.crService.api.context.IChangeRecordingContext;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ObjectLockingException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.PermissionException;
import com.sap.tc.di.cr.crService.spi.callbacks.results.ActivationCallbackResult;
import com.sap.tc.di.cr.crService.spi.callbacks.serviceOperations.EServiceOperation;
import java.util.Collection;

/**
 * Declares only the four callback methods, with no default behaviour; doBefore and doAfter are
 * given the service operation, the change lists and the object versions, and doAfter also gets the
 * operation's failure as an argument.
 */
public interface IApplicationCallback {

    public void doBefore(EServiceOperation serviceOperation, Collection<IChangeListKey> changeListKeys, Collection<IObjectVersionLink> objectVersionLinks,
            IChangeRecordingContext context) throws ObjectLockingException, PermissionException, ApplicationCallbackException;

    public ActivationCallbackResult doActivation(IChangeListKey changeListKey, Collection<IObjectVersionLink> objectVersionLinks, IChangeRecordingContext context)
            throws ApplicationCallbackException;

    public void doAfter(EServiceOperation serviceOperation, Collection<IChangeListKey> changeListKeys, Collection<IObjectVersionLink> objectVersionLinks,
            IChangeRecordingContext context, ApplicationCallbackException failure) throws ApplicationCallbackException;

    public void doRevertChangelist(IChangeListKey changeListKey, Collection<IObjectVersionLink> objectVersionLinks, IChangeRecordingContext context)
            throws ApplicationCallbackException;
}
