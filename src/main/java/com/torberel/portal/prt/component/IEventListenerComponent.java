package com.torberel.portal.prt.component;

import com.torberel.portal.prt.pom.IEvent;

// ----------------------------------------------------------------------
// INTERFACE IEventListenerComponent
// ----------------------------------------------------------------------

/**
 * IEventListenerComponent implemented by all portal components that process events.<br>
 * <br>
 */
public interface IEventListenerComponent {

    /**
     * Not an IPortalComponent subtype; a component takes events by implementing both.
     */
    public void handleEvent(IPortalComponentRequest request, IEvent event);
}
