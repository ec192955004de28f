package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

/**
 * Response hooks are generally registered in order to be notified of component
 * responses prior and after executing these. In addition, response hooks can
 * create a finishing action that is executed later. 
 *
 * Note that response hooks are generally invoked to get a component response
 * object that is used instead of the original request object from the component.
 * This underlying object typically simply delegates all requests to the provided
 * component response object, but adds an additional functionality that is used
 * by the response hook.
 *
 * However, response hooks must avoid creating these layers all too simply, because 
 * the hooks are repetitively invoked prior to any iView displayed -- this not only 
 * creates overhead but might lead to performance problems. It is therefore 
 * strongly recommended that a response hook is first using the isAssignable method
 * before attempting to graphically access the response as a new object. The original
 * iViews must be coded in such a way that wrapped response objects are accepted.
 */
public interface IResponseHook extends IHook 
{
    /**
     * May return the given response or a wrapper that delegates to it; components must accept
     * either.
     */
    public IPortalComponentResponse getResponseHook(IPortalComponentRequest request, IPortalComponentResponse response);
    /**
     * Called after the component has run, with the same request and the response from
     * getResponseHook, so finishing actions can run.
     */
    public void responseHookDone(IPortalComponentRequest request, IPortalComponentResponse response);
}
