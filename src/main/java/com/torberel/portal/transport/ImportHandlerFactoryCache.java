package com.torberel.portal.transport;

import java.util.Hashtable;

/**
 * Static per-run cache of import handler factories: run id to factory name to factory.
 */
public class ImportHandlerFactoryCache
{
	/**
	 * All access goes through the synchronized static methods, which also keeps the check-then-act
	 * sequences in them atomic.
	 */
	private static final Hashtable<String, Hashtable<String, ITransportHandlerFactory>> importHandlers = new Hashtable<>(23);
	
	private ImportHandlerFactoryCache()
	{
		
	}

	/**
	 * Returns the import handler factory with the name <code>aImportHandlerFactoryName</code> for the run 
	 * <code>aRunId</code> or <code>null</code> if the import handler is not found.
	 * @param aRunId identifies the run for which the import handler factory was previously stored
	 * @param aImportHandlerFactoryName is the name under which the import handler factory was previously stored.
	 * @return The import handler factory or <code>null</code> if not found.
	 */
	public static synchronized ITransportHandlerFactory getImportHandler(String aRunId, String aImportHandlerFactoryName)
	{
		// A null run id, unknown run or unknown name all yield null.
		ITransportHandlerFactory returnValue = null;
		if (aRunId != null && importHandlers.containsKey(aRunId))
		{
			Hashtable<String, ITransportHandlerFactory> handlerFactories = importHandlers.get(aRunId);
			if (handlerFactories.containsKey(aImportHandlerFactoryName))
				returnValue = handlerFactories.get(aImportHandlerFactoryName);
		}
		return returnValue;
	}
	
	/**
	 * Stores the import handler factory <code>aHandlerFactory</code> under the name <code>aImportHandlerFactoryName</code>
	 * for the run <code>aRunId</code>.
	 * @param aRunId identifies the import run
	 * @param aImportHandlerFactoryName is the factory's name
	 * @param aHandlerFactory is the instance of the import handler factory
	 */
	public static synchronized void addImportHandler(String aRunId, String aImportHandlerFactoryName, ITransportHandlerFactory aHandlerFactory)
	{
		// Silently ignores the call if any argument is null, so null never appears as key or
		// value.
		if (aRunId != null && aImportHandlerFactoryName != null && aHandlerFactory != null)
		{
			if (!importHandlers.containsKey(aRunId))
				importHandlers.put(aRunId, new Hashtable<String, ITransportHandlerFactory>(5));
			Hashtable<String, ITransportHandlerFactory> handlerFactories = importHandlers.get(aRunId);
			// Replaces an existing factory of the same name within the run.
			if (handlerFactories.containsKey(aImportHandlerFactoryName))
				handlerFactories.remove(aImportHandlerFactoryName);
			handlerFactories.put(aImportHandlerFactoryName, aHandlerFactory);
		}		
	}
	
	/**
	 * Entries stay until the run is removed; callers must call this to release a run's factories.
	 */
	public static synchronized void removeRun(String aRunId)
	{
		if (aRunId != null)
			importHandlers.remove(aRunId);
	}

}
