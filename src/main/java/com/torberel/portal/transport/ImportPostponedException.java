/*
 * Marker TransportException; only the implicit no-argument constructor exists, taking no message.
 */
package com.torberel.portal.transport;

public class ImportPostponedException extends TransportException {
    private final static long serialVersionUID = 0L;
}
