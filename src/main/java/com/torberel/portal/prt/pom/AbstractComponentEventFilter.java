/*
 * Adapts the generic event filter to portal component events: any other event kind is rejected,
 * and component events go to the subclass's typed accept.
 */
package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.event.IPortalComponentEvent;

public abstract class AbstractComponentEventFilter implements IEventFilter {

    public abstract boolean accept(IPortalComponentEvent event);

    public final boolean accept(IEvent event) {
        if (event instanceof IPortalComponentEvent)
            return accept((IPortalComponentEvent)event);
        else
            return false;

    }
}
