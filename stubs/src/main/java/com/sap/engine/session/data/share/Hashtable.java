package com.sap.engine.session.data.share;

import com.sap.engine.session.data.share.exceptions.ClassNotAcceptableException;
import com.sap.engine.session.data.share.exceptions.NullUserContextException;
import com.sap.engine.session.data.share.exceptions.TooManyElementsException;

/**
 * Stand-in for the application server's table of values shared by all sessions of one user.
 */
public interface Hashtable {
    Object get(String key) throws NullUserContextException;

    void put(String key, String value)
        throws NullUserContextException, TooManyElementsException, ClassNotAcceptableException;
}
