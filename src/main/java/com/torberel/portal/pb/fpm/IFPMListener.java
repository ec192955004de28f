package com.torberel.portal.pb.fpm;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.component.IPortalComponentResponse;

/**
 * Called by the framework page's phase manager for a phase of the framework page.
 */
public interface IFPMListener {
    /**
     * Called once per phase. The event carries that phase's state and topics.
     */
    void doPhase(IPortalComponentRequest request, IPortalComponentResponse response, IFPMEvent event);
}
