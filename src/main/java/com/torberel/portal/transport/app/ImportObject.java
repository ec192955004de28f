/*
 * Represents one object to be imported, built from a package entry or copied from another
 * transport object, and carries that object's metadata. On first use it looks up the import
 * handler factory that the object names, then asks that factory for a process listener and a lock
 * handler. When the factory cannot be obtained, both lookups return null instead of throwing.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.transport.ILockHandler;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.ITransportHandlerFactory;
import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.TransportException;

import java.io.Serializable;

 /** <p>This class represents a concrete object for import,
  * </p>
  */


public class ImportObject extends ExtendedTransportObject implements IImportObject, Serializable, Cloneable
{
  private static final long serialVersionUID = 0;
  private static ILogger logger = Logger.getLogger( ImportObject.class.getName());
  
  /**
   * Transient, so this is null after deserialization and the lazy getter fetches the factory
   * again.
   */
  private transient ITransportHandlerFactory transportHandlerFactory= null;
  
  public ImportObject() {
  }

  public ImportObject ( String anObjectUrl, String anObjectType ) {
  	super(anObjectUrl, anObjectType);
  }

	public ImportObject(ExtendedTransportObject objectBase) {
		super(objectBase);
	}
	
	public ImportObject(IPackageEntry packageEntry) {
		super (packageEntry.getObjectUrl(), packageEntry.getObjectType());
		this.setFileName(packageEntry.getFileName());
		this.setImportHandlerFactoryName(packageEntry.getImportHandlerFactoryName());
		this.setTransportOrder(packageEntry.getTransportOrder());
		this.isForDeletion=packageEntry.isForDeletion();
		this.setLastChangedAt(packageEntry.getLastChangedAt());
		this.setLastChangedBy(packageEntry.getLastChangedBy());
		this.setOriginalLocale(packageEntry.getOriginalLocale());
		// The display name is read for the entry's original locale.
		this.setDisplayName(packageEntry.getDisplayName(packageEntry.getOriginalLocale()));
	}

	public boolean isAvailable() {
		// Always throws, whatever the object's state.
		throw new UnsupportedOperationException("isAvailable() not supported for Import");
	}
	
		protected ITransportHandlerFactory getTransportHandlerFactory()
		{
			if (transportHandlerFactory == null)
			{
				try {
					// A TransportException is only logged and the field stays null, so each later
					// call tries the lookup again; the handler getters below treat null as no
					// handler.
					transportHandlerFactory = TransportProcessorImpl.getBasicTransport().getImportHandlerFactory (getImportHandlerFactoryName());
				} catch (TransportException ex) {
					logger.severe( "Failed to get import handler factory " + importHandlerFactoryName, ex);
				}
			}

			return transportHandlerFactory;
		}


	public Object clone() throws CloneNotSupportedException 
	{
		return super.clone();
	}

	/** {@inheritDoc}
	 */
	public ITransportProcessListener getTransportProcessListener() throws TransportException {
		ITransportHandlerFactory transportHandlerFactory=getTransportHandlerFactory();
		if (transportHandlerFactory == null) {
			return null;
		}
		// The handler is cast to the listener type, so a factory that returns another type under
		// this id causes a ClassCastException.
		return (ITransportProcessListener)transportHandlerFactory.getTransportHandler( ITransportProcessListener.TRANSPORTHANDLER_ID, null);
	}

	
	/** {@inheritDoc}
	 */
	protected ILockHandler getLockHandler() throws TransportException {
		ITransportHandlerFactory transportHandlerFactory=getTransportHandlerFactory();
		if (transportHandlerFactory == null) {
			return null;
		}
		return (ILockHandler)transportHandlerFactory.getTransportHandler( ILockHandler.TRANSPORTHANDLER_ID, null);
	}
}
