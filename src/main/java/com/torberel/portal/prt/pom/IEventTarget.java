package com.torberel.portal.prt.pom;

public interface IEventTarget {
    /************************************************************************
     IEventTarget
     ************************************************************************
     Basic interface for all targets to which Events can be posted or
     dispatched and which can serve as the node targets of event flows
     within the Portal Object Model.
     ************************************************************************
     This interface is modelled against the W3C Document Object Model
     Level 2 Core Event specification. It thus retains many original method
     names for compatibility and ease of documentation.
     ************************************************************************/

    //-------------- Event registration methods

    public void removeEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener);

    /**
     * Registers the listener with no filter, so it receives every event of this type.
     */
    public void addEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener);

    /**
     * A filter set here must be passed again, as the same object, to remove the listener.
     */
    public void addEventListener(com.torberel.portal.prt.pom.EventType type, com.torberel.portal.prt.pom.IEventListener listener, IEventFilter filter);

    //-------------- Event delivery methods

    /**
     * This method allows the dispatch of events to the listeners registered
     * on this target. The target of the event is the EventTarget on which
     * dispatchEvent is called.
     */
    public void dispatchEvent(com.torberel.portal.prt.pom.IEvent evt) throws PortalOMException;

}
