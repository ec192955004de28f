package com.torberel.portal.prt.session;

import javax.servlet.http.HttpSessionEvent;

/**
 * Told when the HTTP session it was registered with ends.
 */
public interface IHttpSessionDestructionListener
{
    public void sessionDestroyed(HttpSessionEvent se);
}
