/*
 * Base exception for hook failures, extending PortalRuntimeException; the context and node
 * variants in this package subclass it.
 */
package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

public class HookException extends PortalRuntimeException 
{
    public HookException(String msg) {
        super(msg);
    }

    public HookException(Throwable t) {
        super(t);
    }

    public HookException(String msg, Throwable t) {
        super(msg, t);
    }
}
