package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

/**
 * Component hooks need to implement the component hook because of the ability 
 * to allow or turn away access at this stage. 
 */
public interface IComponentHook extends IHook 
{
    /**
     * Runs before a component is processed; the returned status can let access through or turn it
     * away.
     */
    public HookStatus doComponentHook (IPortalComponentRequest request, IPortalComponentResponse response);
}
