/*
 * Wraps the standard JNDI initial directory context; each constructor hands its argument straight
 * to the matching superclass constructor, and passing lazy as true defers the superclass
 * initialization.
 */
package com.torberel.portal.prt.jndisupport;

import java.util.Hashtable;

import javax.naming.NamingException;

/**
 * Wrapper class for InitialDirContext
 * 
 */
public class InitialDirContext extends javax.naming.directory.InitialDirContext
{

    protected InitialDirContext(boolean lazy) throws NamingException
    {
        super(lazy);
    }
    public InitialDirContext() throws NamingException {
        super();
    }

    public InitialDirContext(Hashtable environment) throws NamingException
    {
        super(environment);
    }

}
