/*
 * Stores a component's values as attributes of the HTTP session, building each attribute name from
 * the key and a scope. The overloads without a scope use the context scope.
 */
package com.torberel.portal.prt.core;

import com.torberel.portal.prt.component.IPortalComponentContext;
import com.torberel.portal.prt.component.IPortalComponentSession;

import javax.servlet.http.HttpSession;

/**
 * A component's values in the HTTP session: unique keys stand as they are, context and component
 * keys are prefixed with the context or component name.
 */
public class ComponentSession implements IPortalComponentSession
{
    private final HttpSession mm_session;
    private final IPortalComponentContext mm_context;

    ComponentSession(HttpSession session, IPortalComponentContext context)
    {
        mm_session = session;
        mm_context = context;
    }

    private String scoped(String key, short scope)
    {
        // Without a context every scope falls back to the bare key, so all scopes reach the same
        // attribute.
        if (scope == SCOPE_UNIQUE || mm_context == null)
            return key;
        // Any scope other than unique or context takes the component name: key "color" under
        // context "ctx" becomes "ctx/color", and under component "comp" it becomes "comp/color".
        return (scope == SCOPE_CONTEXT ? mm_context.getContextName() : mm_context.getComponentName()) + "/" + key;
    }

    public HttpSession getHttpSession()
    {
        return mm_session;
    }

    public void putValue(String key, Object o)
    {
        putValue(key, o, SCOPE_CONTEXT);
    }

    public void putValue(String key, Object o, short scope)
    {
        mm_session.setAttribute(scoped(key, scope), o);
    }

    public Object getValue(String key)
    {
        return getValue(key, SCOPE_CONTEXT);
    }

    public Object getValue(String key, short scope)
    {
        return mm_session.getAttribute(scoped(key, scope));
    }

    public void removeValue(String key)
    {
        removeValue(key, SCOPE_CONTEXT);
    }

    public void removeValue(String key, short scope)
    {
        mm_session.removeAttribute(scoped(key, scope));
    }
}
