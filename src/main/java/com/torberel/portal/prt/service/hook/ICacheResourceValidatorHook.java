package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;

import java.util.Vector;

/**
 * Hook that supplies cache validation resources for an iView when no resources were declared for
 * it.
 */
public interface ICacheResourceValidatorHook extends IHook
{
    /**
     * Obtain the cache resources that are used for running an iView.
     * Note that this method is invoked only if there are no cache 
     * resources that were explicitly specified.
     * 
     * @param request Component Request record.
     * @param resources add referenced resources at the end of the vector
     * @return A status to indicate whether the
     *         operation was successful. 
     */
    public HookStatus doCacheResourceValidatorHook (IPortalComponentRequest request, Vector resources) throws HookException; 
}
