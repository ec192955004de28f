package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Class <tt>PcdInitialSchemaContextFactory</tt> is the initial context factory
 * for the schema root of the General Layer.
 */

public class PcdInitialSchemaContextFactory implements InitialContextFactory {


	/**
	 * This method is called by the JNDI framework if the initial schema
	 * context is requested.
	 * 
	 * @param environment
	 *            the environment which can be used during the object creation.
	 * @return the schema root <tt>Context</tt>
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public Context getInitialContext(Hashtable environment)
		throws NamingException {
		// The schema root is never cached; each call builds a new context for the null-UM-object
		// principal.
		IBasicContext basicCtx = BasicFactory.getInstance().getSchemaRoot();
		IPortalPrincipal principal =
			Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
		PcdPersContext persCtx =
			new PcdPersContext(null, basicCtx, basicCtx, principal, new PcdName(), null, true);
		// Cloned so the caller's environment and the context's copy stay independent.
		Hashtable newEnv = (Hashtable) environment.clone();
		return new PcdGlSchemaContext(persCtx, newEnv);
	}

}
