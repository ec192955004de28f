package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.event.IPortalComponentEvent;

/**
 * Root of a tree; it creates events and either posts them for later or fires them at once.
 */
public interface IPortalNode
        extends INode, IEventTarget {

    /************************************************************************
     IPortalNode extends INode
     ************************************************************************
     This interface provides an encapsulation of the Portal Object Model
     and represents the node from which many other nodes can be parented.
     ************************************************************************/


    //-------------- Factory methods

    /**
     * Creates a Portal Component Node capable of encapsulating the supplied
     * Portal Component.
     */
    public IComponentNode createComponentNode(String nodeName, IPortalComponentContext componentContext);

    /**
     * Creates an Event of the type specified. The Event can be used with
     * the dispatchEvent method of EventTarget.
     */
    public IEvent createEvent(com.torberel.portal.prt.pom.EventType type, boolean bubbling);

    /**
     * Also lets the caller choose whether stopPropagation may take effect on the event.
     */
    public IEvent createEvent(EventType type, boolean bubbling, boolean cancelable);

    /**
     * Creates a portal component event for the given action.
     */
    public IPortalComponentEvent createPortalComponentEvent(String aAction);

    /**
     * Posts an Event for a POM node on it relative position.
     * Post this event to be dispatched during the idle time of
     * the POM cycle.
     */
    public void postEventForNode(IEvent event, INode node);

    /**
     * Posts and dispatches an Event for a POM node on it relative position.
     * Use this to prioritize an event for a component.
     */
    public void fireEventOnNode(IEvent event, INode node);

    //-------------- Convenience methods

    /**
     * Helper method that retrieves the portal request from the system.
     * If the hosting runtime does not support the HTTP connection interface
     * <code>IPortalComponentRequest</code> directly and serves only a subset
     * of its functionality (e.g. in headless environments) a <code>null</code>
     * reference can be returned.
     */
    public IPortalComponentRequest getRequest();

    /**
     * returns the mark string for this node
     */
    public String getNodeMark(INode iNode);

    /**
     * Retrieve mode for a particular node within a tree.
     */
    public NodeMode getNodeMode(INode node);

    /**
     * Return an encoded path for the node.
     */
    public String getNodePath(INode node);
}
