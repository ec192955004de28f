package com.torberel.portal.prt.core;

import com.torberel.portal.prt.pom.AbstractEvent;
import com.torberel.portal.prt.pom.EventType;

/**
 * An event of the portal object model, of any type.
 */
public class PomEvent extends AbstractEvent
{
    /**
     * Type, bubbling and cancelable are fixed here, when PortalNode creates the event.
     */
    PomEvent(EventType type, boolean bubbles, boolean cancelable)
    {
        setType(type);
        setBubbles(bubbles);
        setCancelable(cancelable);
    }
}
