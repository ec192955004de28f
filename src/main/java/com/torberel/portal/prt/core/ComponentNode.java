/*
 * Places one ComponentContext's component in the portal object model as a node. Both
 * getComponentContext variants return that same context and ignore the node mode. Profile
 * validation events are built on the context's profile. handleEvent forwards an event to the
 * component only when it implements IEventListenerComponent.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IEventListenerComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.event.IProfileValidationEvent;
import com.torberel.portal.prt.pom.AbstractNode;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.pom.NodeType;

/**
 * A node that renders one portal component.
 */
public class ComponentNode extends AbstractNode implements IComponentNode
{
    private final ComponentContext mm_context;

    ComponentNode(String name, ComponentContext context)
    {
        // The superclass keeps the context's single component instance, which is what
        // getComponent() returns in handleEvent.
        super(name, context.getComponent());
        mm_context = context;
    }

    public NodeType getNodeType()
    {
        return NodeType.COMPONENT_NODE;
    }

    public IPortalComponentContext getComponentContext()
    {
        return mm_context;
    }

    public IPortalComponentContext getComponentContext(NodeMode purpose)
    {
        return mm_context;
    }

    public IProfileValidationEvent createProfileValidationEvent()
    {
        return new ProfileValidationEvent(mm_context.getProfile());
    }

    public void handleEvent(IEvent aEvent)
    {
        // The listener receives the portal node's component request re-aimed at this node, so
        // getNode() in the handler is this node; the cast requires the portal node to be a
        // PortalNode, otherwise it throws ClassCastException.
        if (getComponent() instanceof IEventListenerComponent)
            ((IEventListenerComponent) getComponent()).handleEvent(((PortalNode) getPortalNode()).getComponentRequest().forNode(this), aEvent);
    }
}
