/*
 * HookException that also carries a portal component context, and the context-based
 * INodeHook.doNodeHook declares it; whoever catches it reads the context back through
 * getComponentContext.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.component.IPortalComponentContext;

public class HookComponentContextException
    extends HookException
{
    /**
     * Set only by the constructors and never reassigned, so it holds exactly what the thrower
     * passed, including null.
     */
    private IPortalComponentContext mm_context;
    
    public HookComponentContextException   (String msg, IPortalComponentContext newContext )
    { 
        super (msg);
        mm_context = newContext;
    }
    
    public HookComponentContextException (Throwable t, IPortalComponentContext newContext)
    { 
        super(t);
        mm_context = newContext;
    }
    
    public HookComponentContextException (String msg, Throwable t, IPortalComponentContext newContext)
    { 
        super(msg, t);
        mm_context = newContext;
    }

    public IPortalComponentContext getComponentContext ()
    {
        return mm_context;
    }    
}
