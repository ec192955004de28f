/*
 * Holds the per-request state of the portal object model's top node: the component request built
 * around the portal request, and a queue of events posted for later delivery. createComponentNode
 * builds each component node, links it back to this node and runs the request's node hook on it
 * before returning it. Posted events wait as (event, node) pairs until firePostedEvents is called
 * for their node, which removes them and passes them to fireEventOnNode. Event delivery and node
 * paths both walk parent links and stop on reaching this node, so it is never an event target and
 * never part of a path.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IEventListenerComponent;
import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.connection.IPortalRequest;
import com.torberel.portal.prt.event.IPortalComponentEvent;
import com.torberel.portal.prt.pom.AbstractNode;
import com.torberel.portal.prt.pom.EventType;
import com.torberel.portal.prt.pom.IComponentNode;
import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.IEventTarget;
import com.torberel.portal.prt.pom.INode;
import com.torberel.portal.prt.pom.IPortalNode;
import com.torberel.portal.prt.pom.NodeMode;
import com.torberel.portal.prt.pom.NodeType;
import com.torberel.portal.prt.service.hook.HookType;
import com.torberel.portal.prt.service.hook.INodeHook;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The top node of a request's portal object model; the root component node is its child.
 */
public class PortalNode extends AbstractNode implements IPortalNode
{
    /**
     * Shared by the whole tree; forNode gives the request handed to hooks and listeners for one
     * particular node.
     */
    private final ComponentRequest mm_request;
    /**
     * Pending events as two-element arrays {event, target node}, in posting order; the list is
     * untyped, so entries are cast back when read.
     */
    private final List mm_posted = new ArrayList();

    PortalNode(IPortalRequest portalRequest)
    {
        super("portal");
        // This node counts as its own portal node, like the component nodes that
        // createComponentNode links to it.
        setPortalNode(this);
        mm_request = new ComponentRequest(portalRequest, this);
    }

    public NodeType getNodeType()
    {
        return NodeType.PORTAL_NODE;
    }

    public IComponentNode createComponentNode(String nodeName, IPortalComponentContext componentContext)
    {
        // The cast requires the context to be this package's ComponentContext; any other
        // IPortalComponentContext implementation fails here with ClassCastException.
        ComponentNode node = new ComponentNode(nodeName, (ComponentContext) componentContext);
        // Linked before the hook runs, so the hook receives a node that already knows its portal
        // node.
        node.setPortalNode(this);
        ((INodeHook) mm_request.getPortalRequest().getHook(HookType.HT_NODEHOOK)).doNodeHook(mm_request.forNode(node), node);
        return node;
    }

    public IEvent createEvent(EventType type, boolean bubbling)
    {
        return new PomEvent(type, bubbling, false);
    }

    public IEvent createEvent(EventType type, boolean bubbling, boolean cancelable)
    {
        return new PomEvent(type, bubbling, cancelable);
    }

    public IPortalComponentEvent createPortalComponentEvent(String aAction)
    {
        // An action event with no further data; both other constructor arguments are null.
        return new ComponentEvent(aAction, null, null);
    }

    /**
     * The event is fired when the node is rendered.
     */
    public void postEventForNode(IEvent event, INode node)
    {
        // Nothing checks for duplicates, so posting the same event for the same node twice queues
        // it twice.
        mm_posted.add(new Object[] { event, node });
    }

    void firePostedEvents(INode node)
    {
        // Iterates over a copy so matching entries can be removed from the live list inside the
        // loop without ConcurrentModificationException; events posted while this pass runs are not
        // in the copy and wait for a later call.
        for (Iterator it = new ArrayList(mm_posted).iterator(); it.hasNext();) {
            Object[] posted = (Object[]) it.next();
            // Identity comparison: only the exact node object matches.
            if (posted[1] == node) {
                // Removed before firing, so a later call for the same node does not deliver it
                // again.
                mm_posted.remove(posted);
                fireEventOnNode((IEvent) posted[0], node);
            }
        }
    }

    /**
     * Dispatches to the node's listeners and hands the event to its component; a bubbling event
     * goes on to the parent nodes.
     */
    public void fireEventOnNode(IEvent event, INode node)
    {
        // An existing target is kept, so an event refired on another node still reports where it
        // started.
        if (event.getTarget() == null)
            event.setTarget(node);
        // Walks from the node up through its parents while the event bubbles; a non-bubbling event
        // visits only the node itself. The walk stops below this portal node. Example: a bubbling
        // event on a node two levels under the root component node visits that node, its parent,
        // then the root component node.
        for (INode current = node; current != null && current != this; current = event.getBubbles() ? current.getParentNode() : null) {
            event.setCurrentTarget(current);
            // The node's own listeners run before its component's handleEvent for the same step.
            if (current instanceof IEventTarget)
                ((IEventTarget) current).dispatchEvent(event);
            if (current.getComponent() instanceof IEventListenerComponent)
                ((IEventListenerComponent) current.getComponent()).handleEvent(mm_request.forNode(current), event);
        }
    }

    public IPortalComponentRequest getRequest()
    {
        return mm_request;
    }

    ComponentRequest getComponentRequest()
    {
        return mm_request;
    }

    public String getNodeMark(INode iNode)
    {
        // No node marks are kept; the answer is null for every node.
        return null;
    }

    public NodeMode getNodeMode(INode node)
    {
        // The portal node answers the default mode for any node asked about.
        return NodeMode.DEFAULT_MODE;
    }

    /**
     * The names from the root component node down to the node, joined by '.'.
     */
    public String getNodePath(INode node)
    {
        String path = node.getNodeName();
        // Prepends each ancestor's name until reaching this portal node or a node without parent,
        // so "portal" never appears. Example: node "b" whose parent "a" sits under root component
        // node "r" gives "r.a.b"; the root component node alone gives "r".
        for (INode parent = node.getParentNode(); parent != null && parent != this; parent = parent.getParentNode())
            path = parent.getNodeName() + "." + path;
        return path;
    }
}
