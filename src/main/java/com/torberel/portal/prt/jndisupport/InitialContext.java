/*
 * Extends the standard JNDI initial context so code in this package can build one with no
 * environment or with a given environment table.
 */
package com.torberel.portal.prt.jndisupport;

import java.util.Hashtable;

import javax.naming.NamingException;

public class InitialContext extends javax.naming.InitialContext {
	
	public InitialContext() throws NamingException {
		super( null);
	}

	public InitialContext(Hashtable environment ) throws NamingException {
		super( environment);
	}
	
	protected InitialContext(boolean lazy) throws NamingException {
		if (!lazy) {
			init(null);
		}
	}

}
