/*
 * Declares a builder that turns a component request, a reference string, a command string and a
 * request event into a URL string.
 */
package com.torberel.portal.prt.connection;

import com.torberel.portal.prt.component.IPortalComponentRequest;
import com.torberel.portal.prt.event.IPortalRequestEvent;

/*
 * Creates portal URLs.
 */
public interface IPortalURLBuilder
{
    public String createURL(IPortalComponentRequest anIPortalComponentRequest, String aRef, String anICommand,
        IPortalRequestEvent anIPortalRequestEvent);
    

}
