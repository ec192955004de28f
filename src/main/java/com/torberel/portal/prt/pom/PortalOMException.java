/*
 * Signals a Portal Object Model failure, such as an invalid child insertion, and offers message,
 * cause and combined constructors.
 */
package com.torberel.portal.prt.pom;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

public class PortalOMException
                extends                 PortalRuntimeException

{
    public PortalOMException(String aMessage) {
      super(aMessage);
    }

    public PortalOMException(Throwable aCause) {
      super(aCause);
    }

    public PortalOMException(String aMessage, Throwable aCause) {
      super(aMessage, aCause);
    }
}
