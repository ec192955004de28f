/*
 * Hook receiving a request and its event, answering with a HookStatus for the caller.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.pom.IEvent;

public interface IEventHook extends IHook 
{
    public HookStatus doEventHook (IPortalComponentRequest request, IEvent event);    
}
