package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Class <tt>PcdInitialContextFactory</tt> is the initial context factory
 * implementation of the General Layer. It is called by the general JNDI
 * framework if the initial context is looked up.
 */

public class PcdInitialContextFactory implements InitialContextFactory {

	/**
	 * The constructor does nothing and can be ignored.
	 */
	public PcdInitialContextFactory() {
	}

	/**
	 * This method is called by the JNDI framework if the next higher layer
	 * (access layer) tries to get a <tt>Context</tt> to the directory.
	 * 
	 * @param env
	 *            the environment which can be used during the object creation.
	 * @return the root <tt>Context</tt> of the general layer
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public Context getInitialContext(Hashtable env) throws NamingException {
		if (Pcd.getInstance().getTrace() == null) {
			// Pcd.init has not run (e.g. the portal reads its descriptors before any PCD is started)
			throw new javax.naming.ServiceUnavailableException("The PCD is not started");
		}
		Pcd.getInstance().getTrace().message(
				4,
				GlConfiguration.getInstance().getAccessLocation(),
				"Pcd initial context requested");
		// The data root is fetched before the principal so both are available for building or
		// looking up the root context.
		IBasicContext basicCtx = BasicFactory.getInstance().getDataRoot();
		IPortalPrincipal principal =
			PcdPersObjectFactory.getInstance().getPersonalizationPrincipalFromEnv(env);
		// A missing principal in the environment falls back to the principal for a null UM object.
		if (principal == null) {
			principal = Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null);
		}
		TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
		PcdPersContext persCtx = null;
		// The cached root is used only outside a transaction; inside one, a fresh context bound to
		// that handle is always built.
		if (transactionHandle == null){
			persCtx = (PcdPersContext) PcdPersObjectFactory.getInstance().getPrincipalObjectFromCache(
				new PcdName(),
				principal,
				2);
		}
		if (persCtx == null){
			// the root context was not found in the cache, create it
			persCtx =
				new PcdPersContext(
					transactionHandle,
					basicCtx,
					basicCtx,
					principal,
					new PcdName(),
					null);
			// Every newly built root is cached, including one built inside a transaction.
			PcdPersObjectFactory.getInstance().putPrincipalObjectIntoCache(transactionHandle, new PcdName(), principal, persCtx);
		}
		// The environment is cloned so later changes by the caller do not affect the returned
		// context.
		return new PcdGlContext(persCtx, (Hashtable) env.clone());
	}

	/**
	 * Helper method to prevent null pointer exception in cases where contexts
	 * are looked up that have no user set in the environment Hashtable.
	 * 
	 * @param environment
	 * @return the user name, or <tt>null</tt> if none can be determined
	 */
	private String getUserName(Hashtable environment) {
		Object umObject = environment.get(Context.SECURITY_PRINCIPAL);
		// A String principal is treated like a missing one and yields null, not a lookup.
		if (umObject == null || umObject instanceof String)
			return null;

		try {
			return Pcd.getInstance().getPrincipalFactory().getUserName(umObject);
		} catch (NamingException ne) {
			return null;
		}
	}

}
