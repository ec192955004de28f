/*
 * Node hook in two overloads, taking either a component context or a component node; each may
 * throw the matching Hook exception subtype, which carries such an object back.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.pom.IComponentNode;

public interface INodeHook extends IHook 
{
    public HookStatus doNodeHook (IPortalComponentRequest request, IPortalComponentContext componentContext)
        throws HookException, HookComponentContextException;	
        
    public HookStatus doNodeHook (IPortalComponentRequest request, IComponentNode componentNode)
        throws HookException, HookComponentNodeException;
}
