/*
 * Resolves an import handler factory by name over JNDI, with an alias layer and a fallback to the
 * portal registry. getTransportHandlerFactory first maps the requested name through a static alias
 * table, and picks a context factory from a second table when the environment names none. It then
 * calls lookupImportHandlerFactory. If that fails, it retries under the registry service path with
 * the registry context factory, and on success it records both aliases so later calls go straight
 * to the registry. The two static maps are shared by all instances and grow at runtime.
 */
package com.torberel.portal.transport;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

public class DefaultImportHandlerFactoryProvider 
implements 
ITransportHandlerFactoryProvider 
{
    private static final String CLASSNAME = "[" + DefaultImportHandlerFactoryProvider.class.getName() + "]";
    private static ILogger logger = Logger.getLogger(DefaultImportHandlerFactoryProvider.class.getName());

    /**
     * Maps a requested factory name to the JNDI name actually looked up; names with no entry are
     * used unchanged.
     */
    private static final Map<String, String> IMPORTHANDLER_ALIAS_MAP = new HashMap<>();
    /**
     * Gives the context factory to use for a name when the caller's environment sets none; it is
     * only filled by a successful registry fallback.
     */
    private static final Map<String, String> IMPORTHANDLER_ALIAS_INITIAL_CONTEXT_FACTORY_MAP = new HashMap<>();

    private static final String PCDGL_PRT_SERVICE = "com.sap.portal.pcd.glservice.generic_layer";
    public static final String PCDGL_ENGINE_SERVICE = "com.sap.tc.pcd.gl.srv";
	private static final String PRT_REGISTRY_INITIAL_CONTEXT_FACTORY = "com.torberel.portal.prt.registry.PortalRegistryFactory";
	private static final String PRT_REGISTRY_SERVICE_PATH = "/broker/services/";

    static {
        // Seeded with one fixed rename, while the context-factory map starts empty.
        IMPORTHANDLER_ALIAS_MAP.put(PCDGL_PRT_SERVICE, PCDGL_ENGINE_SERVICE);
    }

    public ITransportHandlerFactory getTransportHandlerFactory(String aFactoryName, Hashtable aEnvironment) throws TransportException {
    	Hashtable env = null;
    	if (aEnvironment != null)
    		env = (Hashtable) aEnvironment.clone();
    	else
    		env = new Hashtable();
    	// The context factory below is looked up by the name as passed in, not by this resolved
    	// name.
    	String name = getImportHandlerNameForAlias(aFactoryName);
    	String initialContextFactory = (String) env.get(Context.INITIAL_CONTEXT_FACTORY);
    	// A context factory supplied by the caller always wins over an aliased one.
    	if (initialContextFactory == null)
    	{
    		initialContextFactory = getImportHandlerInitialContextFactoryForAlias(aFactoryName);
    		if (initialContextFactory != null)
    		{
    			env.put(Context.INITIAL_CONTEXT_FACTORY, initialContextFactory);
    		}
    	}
    	ITransportHandlerFactory result = null;
		try 
		{
            result = lookupImportHandlerFactory(name, env);
		}
		catch (NoImportHandlerException e) 
		{
			// Example: for name x the retry looks up /broker/services/x. The registry context
			// factory replaces any factory the caller gave, and since env is a copy this only
			// affects this call.
			String prtRegistryName = PRT_REGISTRY_SERVICE_PATH + name;
    		env.put(Context.INITIAL_CONTEXT_FACTORY, PRT_REGISTRY_INITIAL_CONTEXT_FACTORY);
			if (logger.isDebug())
			{
				logger.debug("Import handler factory " + name + " not found. Trying again with lookup in PRT registry: " + prtRegistryName); 
			}
			try 
			{
	            result = lookupImportHandlerFactory(prtRegistryName, env);
			}
			catch (NoImportHandlerException e1) 
			{
				if (logger.isDebug())
				{
					logger.debug("Backwards compatibility lookup of import handler factory " + name + " in PRT registry failed.", e1);
				}
				// The caller sees the first lookup's failure, not the registry one, which is only
				// logged at debug level.
				throw e; // still no luck: throw original exception
			}
			if (logger.isDebug())
			{
				logger.debug("Adding alias for import handler factory " + name + ":" + prtRegistryName + "|" + PRT_REGISTRY_INITIAL_CONTEXT_FACTORY); 
			}
			// After this, a call for x maps to /broker/services/x with the registry factory, so
			// the failing first lookup is skipped. If the caller's environment names its own
			// context factory, the registry path is looked up with that factory instead.
			IMPORTHANDLER_ALIAS_MAP.put(name, prtRegistryName);
			IMPORTHANDLER_ALIAS_INITIAL_CONTEXT_FACTORY_MAP.put(name, PRT_REGISTRY_INITIAL_CONTEXT_FACTORY);
		}
		return result;
    }

	/**
	 * Accepts either a factory or a bare import handler. A handler is wrapped in a factory that
	 * returns it only for IImportHandler.TRANSPORTHANDLER_ID and null for any other id. A null
	 * binding, any other object type and every naming error all end as NoImportHandlerException,
	 * which is what triggers the caller's registry retry.
	 */
	private ITransportHandlerFactory lookupImportHandlerFactory(String name, Hashtable env) throws NoImportHandlerException 
	{
		try 
		{
	    	InitialContext initialContext = new InitialContext(env);
	        Object importHandlerSrv = initialContext.lookup(name);
	        if (importHandlerSrv == null)
	        	throw new NoImportHandlerException(CLASSNAME + "getImportHandlerFactory: import handler factory " + name + " not found (null).");
	        if (importHandlerSrv instanceof ITransportHandlerFactory)
	        	return (ITransportHandlerFactory) importHandlerSrv;
	        if (importHandlerSrv instanceof IImportHandler )
	        {
	        	final IImportHandler importHandler = (IImportHandler) importHandlerSrv;
	        	return 
	        	new ITransportHandlerFactory()
	        	{
					public Object getTransportHandler(String aHandlerId, Hashtable theOptions) throws TransportException 
					{
						if (IImportHandler.TRANSPORTHANDLER_ID.equals(aHandlerId))
							return importHandler;
						else 
							return null;
					}
	        	};
	        }
	        else
	        {
	        	throw new NoImportHandlerException(CLASSNAME + "importObject: failed to lookup import handler factory " + name + ": " + importHandlerSrv + " is not an import handler factory.");
	        }
		}
		catch (NameNotFoundException ne)
		{
			throw new NoImportHandlerException(CLASSNAME + "getImportHandlerFactory: import handler factory " + name + " not found.", ne);
		}
		catch (NamingException ne) 
		{
			throw new NoImportHandlerException(CLASSNAME + "importObject: failed to lookup import handler factory " + name, ne);
		}
	}

	private String getImportHandlerInitialContextFactoryForAlias(String importHandlerAliasName) 
    {
    	String initialContextFactory = IMPORTHANDLER_ALIAS_INITIAL_CONTEXT_FACTORY_MAP.get(importHandlerAliasName);
        if (initialContextFactory != null)
        {
            if (logger.isDebug())
                logger.debug("getImportHandlerInitialContextFactoryForAlias: mapping alias " +
                             importHandlerAliasName + " to initital context factory " +
                             initialContextFactory);
        }
        return initialContextFactory;
    }

    /**
     * Returns the input itself when no alias exists, so an unaliased name is looked up as given.
     */
    private String getImportHandlerNameForAlias(String importHandlerAliasName) 
    {
        String importHandlerName = IMPORTHANDLER_ALIAS_MAP.get(importHandlerAliasName);
        if (importHandlerName != null)
        {
            if (logger.isDebug())
                logger.debug("getImportHandlerNameForAlias: mapping alias " +
                             importHandlerAliasName + " to new import handler " + 
                             importHandlerName);
        } else 
        {
            importHandlerName = importHandlerAliasName;
        }
        return importHandlerName;
    }

}
