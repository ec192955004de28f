package com.torberel.portal.prt.pom;

/**
 * Events carry a type, a target and a current target, and flags for bubbling and cancelation.
 */
public interface IEvent extends IPOMConstants {
    /************************************************************************
     IEvent
     ************************************************************************
     Basic interface for all events managed within the Portal Object
     Model.
     ************************************************************************
     This interface is modelled against the W3C Document Object Model
     Level 2 Core Event specification. It thus retains many original method
     names for compatibility and ease of documentation.
     ************************************************************************/


    //-------------- Event attribute getter methods

    /**
     * The type of the event.
     */
    com.torberel.portal.prt.pom.EventType getType();

    /**
     * Used to indicate whether or not an event is a bubbling event.
     * If the event can bubble the value is true, else the value is
     * false.
     */
    boolean getBubbles();

    /**
     * This attribute indicates the current event target for the
     * event as it flows through the tree for the purposes of capture
     * and bubbling.
     */
    INode getCurrentTarget();

    /**
     * The event's target node.
     */
    INode getTarget();

    /**
     * Used to indicate whether the propagation of this event may be
     * stopped.
     */
    boolean getCancelable();

    /**
     * The stopPropagation method is used prevent further event
     * propagation in the capture and bubbling phases. This does not
     * affect further default actions attached to the same target.
     */
    void stopPropagation();

    /**
     * Sets the current target.
     */
    void setCurrentTarget(INode eventTarget);

    /**
     * Sets the target by an event dispatch.
     */
    void setTarget(INode eventTarget);
}
