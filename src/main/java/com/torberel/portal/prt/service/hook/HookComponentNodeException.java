/*
 * HookException that also carries a component node, declared by the node-based
 * INodeHook.doNodeHook; getNewNode returns the node given at construction.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.pom.IComponentNode;

public class HookComponentNodeException
    extends HookException
{
    /**
     * Assigned only in the constructors, so it is null whenever the thrower passed null.
     */
    private IComponentNode mm_node;
    
    public HookComponentNodeException   (String msg,  IComponentNode newNode )
    { 
        super (msg);
        mm_node = newNode;
    }
    
    public HookComponentNodeException (Throwable t, IComponentNode newNode)
    { 
        super(t);
        mm_node = newNode;
    }
    
    public HookComponentNodeException (String msg, Throwable t, IComponentNode newNode)
    { 
        super(msg, t);
        mm_node = newNode;
    }
    
    public IComponentNode getNewNode ()
    {
        return mm_node;
    }    
}
