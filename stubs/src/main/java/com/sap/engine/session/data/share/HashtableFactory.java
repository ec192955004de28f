package com.sap.engine.session.data.share;

import com.sap.engine.session.data.share.exceptions.NullUserContextException;

/**
 * Stand-in for the application server's factory of session-shared tables. The tables live in
 * the server's user context, which this stand-in does not have: it refuses as the server does
 * when a thread runs without a user context, and callers go on without shared storage.
 */
public class HashtableFactory {
    public static Hashtable createStringHashtable(ClassLoader loader) throws NullUserContextException {
        throw new NullUserContextException("no user context is bound to this thread");
    }
}
