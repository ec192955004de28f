/*
 * Takes a destruction listener out of the list a session holds under LISTENERS_KEY, through the
 * one shared instance; a session with no list is left unchanged.
 */
package com.torberel.portal.prt.session;

import java.util.List;

import javax.servlet.http.HttpSession;

/**
 * Keeps the destruction listeners of each HTTP session in the session attribute LISTENERS_KEY.
 */
public class HttpSessionHandler
{
    /**
     * Prefixed with the fully qualified class name, giving
     * "com.torberel.portal.prt.session.HttpSessionHandler.listeners".
     */
    private static final String LISTENERS_KEY = HttpSessionHandler.class.getName() + ".listeners";
    private static final HttpSessionHandler mm_instance = new HttpSessionHandler();

    public static HttpSessionHandler sharedInstance()
    {
        return mm_instance;
    }

    public void unRegisterHttpSessionDestructionListener(HttpSession session, IHttpSessionDestructionListener listener)
    {
        // No list under the key means nothing was registered for this session.
        List listeners = (List) session.getAttribute(LISTENERS_KEY);
        if (listeners != null)
            listeners.remove(listener);
    }
}
