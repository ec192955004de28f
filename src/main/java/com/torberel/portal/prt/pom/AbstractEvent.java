/*
 * Holds the shared state of a Portal Object Model event: its type, target, current target, and
 * bubbling and cancel flags. Subclasses set type, bubbling and cancelability only through the
 * protected setters, while dispatch code sets the targets through the public setters.
 */
package com.torberel.portal.prt.pom;

public abstract class AbstractEvent implements IEvent {
    private com.torberel.portal.prt.pom.EventType mm_type = null;
    private INode mm_target = null;
    private INode mm_currentTarget = null;
    /**
     * Events bubble by default; stopPropagation clears this flag only when the event is
     * cancelable.
     */
    private boolean mm_bubbles = true;
    private boolean mm_cancelable = false;

    //-------------- Event attribute getter methods

    public com.torberel.portal.prt.pom.EventType getType() {
        return this.mm_type;
    }

    public boolean getBubbles() {
        return this.mm_bubbles;
    }

    public INode getCurrentTarget() {
        return this.mm_currentTarget;
    }

    public INode getTarget() {
        return this.mm_target;
    }

    public boolean getCancelable() {
        return this.mm_cancelable;
    }

    public void stopPropagation() {
        // A non-cancelable event keeps bubbling here, and because cancelable starts false, a
        // subclass must call setCancelable(true) for this to take effect.
        if (this.getCancelable() == true) {
            this.setBubbles(false);
        }
    }

    //-------------- Event attribute setter methods

    public void setCurrentTarget(INode eventTarget) {
        this.mm_currentTarget = eventTarget;
    }

    public void setTarget(INode eventTarget) {
        this.mm_target = eventTarget;
    }

    //-------------- Protected convenience attribute setter methods

    protected void setType(EventType type) {
        this.mm_type = type;
    }

    protected void setBubbles(boolean bubbles) {
        this.mm_bubbles = bubbles;
    }

    protected void setCancelable(boolean cancelable) {
        this.mm_cancelable = cancelable;
    }
}
