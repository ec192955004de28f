/*
 * Exposes change recording to portal content code through one shared instance returned by
 * getInstance. The static init call must run first, because it builds the read-only configuration
 * that new sessions, the isRecorded checks and getConfiguration all read. Callback and listener
 * registration is passed straight to the change recording registration API under one fixed
 * application type. setChangeRecordingProperties copies a property map onto the transaction handle
 * of the caller's active transaction.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.IChangeRecordingSession;
import com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration;
import com.sap.portal.pcd.cr.ITransportProxy;
import com.sap.tc.di.cr.crService.api.entities.parts.ApplicationType;
import com.sap.tc.di.cr.crService.spi.callbacks.IApplicationCallback;
import com.sap.tc.di.cr.crService.spi.callbacks.events.IChangeRecordingEventListener;
import com.sap.tc.di.cr.crService.spi.registration.ApplicationCallbackRegistration;
import com.sap.tc.logging.Location;
import com.sap.transaction.TxManager;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.PcdNameFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Locale;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.Name;

public class ChangeRecordingProxy implements IChangeRecordingProxy
{
	public static Location LOCATION = Location.getLocation("com.sap.portal.pcd.cr.Proxy");
	/**
	 * This key is used by register, unregister and both listener methods, so deregister removes
	 * exactly what register added.
	 */
	static final ApplicationType EP_APPLICATION_TYPE = new ApplicationType("EP", "Enterprise Portal");
	
	/**
	 * read-only configuration object
	 */
	private static ChangeRecordingConfiguration config;


	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static ChangeRecordingProxy INSTANCE = new ChangeRecordingProxy();
	
	private ChangeRecordingProxy()
	{		
	}
	
	public static ChangeRecordingProxy getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Replaces the shared configuration. Sessions created earlier keep the reference they were
	 * handed, because the configuration is passed to each session when it is created.
	 */
	public static void init(IConfigurationService pcdConfig) {
		config = new ChangeRecordingConfiguration(pcdConfig); 
	}


	public IChangeRecordingSession getChangeRecordingSession(Object user, Locale locale)
	{
		if (user == null)
			throw new IllegalArgumentException("getChangeRecordingSession() failed: session user must not be null");
		
		// A missing locale becomes the empty locale instead of an error.
		if (locale == null)
			locale = new Locale("");
		
		return new PcdChangeRecordingSession(user, locale, config);
	}


	public IPcdChangeRecordingConfiguration getConfiguration()
	{
		return config;
	}


	public boolean isRecorded(Name name)
	{
		// Prefix exclusion wins: a name omitted by prefix is never recorded, whatever
		// config.isRecorded would say. init must have run first, since config is dereferenced
		// here.
		if (config.isOmmitedByPrefix(name))
			return false;
		
		return config.isRecorded(name);
	}


	public boolean isRecorded(String name)
	{
		try
		{
			// Drops everything up to and including the first colon, so "pcd:portal_content/a"
			// becomes "portal_content/a". With no colon, indexOf gives -1 and the whole string is
			// parsed. A name the factory rejects counts as not recorded.
			return isRecorded(PcdNameFactory.getInstance().createPcdName(name.substring(name.indexOf(':') + 1)));
		}
		catch (InvalidNameException e)
		{
			return false;
		}
	}


	public void register(IApplicationCallback callback)
	{
		ApplicationCallbackRegistration.register(EP_APPLICATION_TYPE, callback);
	}


	public void unregister()
	{
		ApplicationCallbackRegistration.deregister(EP_APPLICATION_TYPE);
	}


	public void addChangeRecordingListener(IChangeRecordingEventListener changeRecordingEventListener)
	{
		ApplicationCallbackRegistration.addChangeRecordingListener(EP_APPLICATION_TYPE, changeRecordingEventListener);
	}


	public void removeChangeRecordingListener(IChangeRecordingEventListener changeRecordingEventListener)
	{
		ApplicationCallbackRegistration.removeChangeRecordingListener(EP_APPLICATION_TYPE, changeRecordingEventListener);
	}


	public void setChangeRecordingProperties(Map<String, Object> crProperties)
	{
		TransactionHandleWrapper txHandleWrapper = null;
		
		try
		{
			// The properties go onto the handle of the current thread's transaction, so one must
			// already be active. This IllegalStateException reaches the caller wrapped in a
			// PcdRuntimeException by the generic catch below, unlike IllegalArgumentException.
			if (!TxManager.isTxActive())
				throw new IllegalStateException("setChangeRecordingProperties() failed: there is no transaction assiciated with the current thread");
			
			Object reportingPrincipal = crProperties.get("com.torberel.portal.pcd.gl.reporting_principal");
			if (reportingPrincipal == null)
				throw new IllegalArgumentException("setChangeRecordingProperties() failed: reporting principal not defined in change recording properties");
			
			// The principal selects the transaction handle. It is also added as an ordinary
			// parameter by the loop, since every map entry is copied.
			txHandleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(reportingPrincipal);
			TransactionHandle txHandle = txHandleWrapper.getHandle();
			
			for (String key : crProperties.keySet())
			{
				txHandle.addParameter(key, crProperties.get(key));
			}
			
			txHandleWrapper.commit();
		}
		catch (IllegalArgumentException e)
		{
			// Argument errors pass through unchanged; any other failure, including a null map, is
			// wrapped in a PcdRuntimeException.
			throw e;
		}
		catch (Exception e)
		{
			throw new PcdRuntimeException("setChangeRecordingProperties() failed", e);
		}
		finally
		{
			// leave runs after a commit and after any failure, but only once a handle was
			// obtained. A failure before requireTransactionHandle leaves nothing to release.
			if(txHandleWrapper != null)
				txHandleWrapper.leave();
		}
		
	}

	/**
	 * Returns a new transport proxy on each call. Unlike getChangeRecordingSession, no null check
	 * is made on the user here.
	 */
	public ITransportProxy getTransportProxy(Object user) {
		return new PcdCrTransportProxy(user);
	}

}
