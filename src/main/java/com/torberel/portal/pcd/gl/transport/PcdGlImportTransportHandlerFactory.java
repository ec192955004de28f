/*
 * Hands out transport handlers for importing PCD content, chosen by a handler key. One shared
 * instance serves callers through getInstance. Each import-handler request builds a new manager
 * that carries the optional import modifier, and the transport mode option picks a text-only
 * manager or a full one; lock and process-listener keys return shared singletons.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.transport.IImportHandler;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.IModifiableTransportHandlerFactory;
import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.TransportException;

import java.util.Hashtable;

/**
 * Factory for handlers that handle the import of PCD content data.
 */
public class PcdGlImportTransportHandlerFactory implements IModifiableTransportHandlerFactory
{
	public static final String NAME = "com.sap.portal.pcd.glservice.generic_layer";

	private static final PcdGlImportTransportHandlerFactory INSTANCE = new PcdGlImportTransportHandlerFactory();

	public static final PcdGlImportTransportHandlerFactory getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Private, so the eagerly created INSTANCE is the only factory object.
	 */
	private PcdGlImportTransportHandlerFactory()
	{
	}

	/** 
	 * @see com.torberel.portal.transport.ITransportHandlerFactory#getTransportHandler(java.lang.String, java.util.Hashtable)
	 */
	public Object getTransportHandler(String aHandlerKey, Hashtable theOptions) throws TransportException
	{
		// Delegates with a null import modifier, so imported names and attributes go through
		// unchanged.
		return getTransportHandler(aHandlerKey, null, theOptions);
	}

	/**
	 * @see com.torberel.portal.transport.IModifiableTransportHandlerFactory#getTransportHandler(java.lang.String, com.torberel.portal.transport.IImportModifier, java.util.Hashtable)
	 */
	public Object getTransportHandler(String handlerKey, IImportModifier importModifier, Hashtable theOptions)
			throws TransportException
	{
		if (IImportHandler.TRANSPORTHANDLER_ID.equals(handlerKey))
		{
			IImportHandler importHandler = null;
			// The options table is read only for the import handler key.
			String transportMode = (String) theOptions.get("com.sap.portal.transport.transport_mode");
			// Any mode other than exactly "textonly", including a missing option, falls through to
			// the full import manager.
			if ("textonly".equals(transportMode))
			{
				// The import modifier can rename the object whose texts are imported.
				importHandler = new PcdGlTextTransportManager(importModifier);
			}
			else
			{
				importHandler = new PcdGlTransportManager(importModifier);
			}
			return importHandler;
		}
		else if (ILockHandler.TRANSPORTHANDLER_ID.equals(handlerKey))
		{
			return PcdTransportLockHandler.getInstance();
		}
		else if (ITransportProcessListener.TRANSPORTHANDLER_ID.equals(handlerKey))
		{
			return PcdImportProcessListener.getInstance();
		}
		else
		{
			// Unknown keys yield null instead of an exception.
			return null;
		}
	}
}
