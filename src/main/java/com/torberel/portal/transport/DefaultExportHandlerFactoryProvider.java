/*
 * Looks up a transport handler factory by name through JNDI and turns naming failures into
 * transport-specific exceptions. getTransportHandlerFactory builds its context with
 * getInitialContext, which adds a fixed aspect property and a default context factory to a copy of
 * the caller's environment. It then inspects the binding without following links before resolving
 * it. Every failure is logged through the shared logger as a throwing event and rethrown wrapped,
 * keeping the original cause.
 */
package com.torberel.portal.transport;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.LinkRef;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.NoPermissionException;

public class DefaultExportHandlerFactoryProvider implements ITransportHandlerFactoryProvider {
	private static final String CLASSNAME = "[" + DefaultExportHandlerFactoryProvider.class.getName() + "]";
	private static ILogger logger = Logger.getLogger(DefaultExportHandlerFactoryProvider.class.getName());

	/**
	 * Clones the caller's table so the added keys never leak back into it, and a null environment
	 * starts empty. The aspect entry is always overwritten, while the context factory is only
	 * defaulted when the caller gave none.
	 */
	protected Context getInitialContext(Hashtable aEnvironment) throws NamingException {
		Hashtable env = null;
		if (aEnvironment == null)
			env = new Hashtable();
		else
			env = (Hashtable) aEnvironment.clone();
		env.put("com.sap.portal.jndi.requested_aspect", "aspect_transport");
		if (!env.containsKey(Context.INITIAL_CONTEXT_FACTORY))
		{
			env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
		}
		return new InitialContext(env);
	}

	public ITransportHandlerFactory getTransportHandlerFactory(String aFactoryName, Hashtable aEnvironment) throws TransportException {
		try {
			Context initialCtxt = getInitialContext(aEnvironment);
			Object returnValue = null;
			// lookupLink returns the binding itself without following a link, so a LinkRef can be
			// told apart here. In that case a fixed service name is looked up in a plain default
			// context; otherwise the name is resolved normally in the prepared context.
			returnValue = initialCtxt.lookupLink(aFactoryName);
			if (returnValue instanceof LinkRef)
			{
			 	Context ctx = new InitialContext();
				returnValue = ctx.lookup("com.sap.tc.pcd.gl.srv"); 
			}
			else 
			{
				returnValue = initialCtxt.lookup(aFactoryName);
			}
			return (ITransportHandlerFactory) returnValue;
		}
		catch (ClassCastException ex) {
			NotTransportableException e =
				new NotTransportableException(CLASSNAME + " getExportHandlerFactory():  " + aFactoryName + " does not implement a TransportHandlerFactory", ex);
			logger.throwing("getExportHandlerFactory()", ex);
			throw e;
		}
		catch (javax.naming.NameNotFoundException ex) {
			ObjectNotFoundException e = new ObjectNotFoundException(aFactoryName + " not found.", ex);
			logger.throwing("getExportHandlerFactory()", ex);
			throw e;
		}
		catch (NoPermissionException ex) {
			RepositoryAccessControlException e = new RepositoryAccessControlException("Access denied for object " + aFactoryName, ex);
			logger.throwing("getExportHandlerFactory()", ex);
			throw e;
		}
		catch (NamingException ex) {
			TransportException tEx = new TransportException(CLASSNAME + "getExportHandlerFactory(): Failed to lookup object " + aFactoryName, ex);
			logger.throwing("getExportHandlerFactory()", ex);
			throw tEx;
		}
	}
}
