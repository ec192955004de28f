package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.transport.IImportDescriptor;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.ITransportDataOutput;
import com.torberel.portal.transport.TransportException;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Locale;

import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Transport manager for text only data.
 */
public class PcdGlTextTransportManager extends PcdGlTransportManager
{

	/**
	 * defines the locales whose text data shall be exported
	 */
	protected Locale[] locales;

	/**
	 * Default Constructor.
	 */
	public PcdGlTextTransportManager()
	{

	}

	/**
	 * @see com.torberel.portal.pcd.gl.transport.PcdGlTransportManager#PcdGlTransportManager(IImportModifier)
	 */
	public PcdGlTextTransportManager(IImportModifier importModifier)
	{
		super(importModifier);
	}

	public PcdGlTextTransportManager(PcdName objectToExport, Hashtable env)
	{
		super(objectToExport, env);
		if (env != null)
		{
			// The locales choose which languages are exported. If env lacks the key, locales stays
			// null and is passed as null to TextDataCollector.
			this.locales = (Locale[]) env
					.get("com.sap.portal.transport.transport_locales");
		}
	}

	/**
	 * @see com.torberel.portal.pcd.gl.transport.PcdGlTransportManager#PcdGlTransportManager(PcdName, Hashtable)
	 */
	public PcdGlTextTransportManager(PcdName objectToExport, IImportModifier importModifier, Hashtable env)
	{
		super(objectToExport, env);
		// The import modifier is set directly because the superclass constructor used here takes
		// no modifier.
		this.importModifier = importModifier;
		if (env != null)
		{
			this.locales = (Locale[]) env
					.get("com.sap.portal.transport.transport_locales");
		}
	}

	/**
	 * Import the changed text data into the registered PCD unit.
	 * 
	 * @see com.torberel.portal.transport.IImportHandler#importObject(com.torberel.portal.transport.IImportDescriptor,
	 *      com.torberel.portal.transport.ITransportDataInput, java.util.Hashtable)
	 */
	public void importObject(IImportDescriptor aImportDescriptor,
			ITransportDataInput aTransportDataInput, Hashtable aEnvironment)
			throws TransportException
	{
		// Every path after the handle is acquired runs through the finally block, which always
		// calls leave(); failures roll back first.
		TransactionHandleWrapper handleWrapper;
		try
		{
			handleWrapper = TransactionHandleFactory.getInstance()
					.requireTransactionHandle(aEnvironment);
		}
		catch (NamingException e)
		{
			throw new TransportException(e);
		}
		try
		{
			String objectUrl = aImportDescriptor.getObjectURL();
			if (importModifier != null)
			{
				// The modifier can remap the target object name; the renamed URL is also used to
				// label the text data.
				objectUrl = importModifier.updateContextName(objectUrl);
			}
			XfsObject xfsObject = null;
			PcdName objectName = null;
			TransactionHandle transactionHandle = null;
			transactionHandle = handleWrapper.getHandle();
			PcdTransportTextData textData;
			try
			{
				objectName = pcdUrlToName(objectUrl);
				// Text-only import never creates objects, so the target must already exist.
				xfsObject = xfsLookup(transactionHandle, objectName);
				textData = null;
			}
			catch (NameNotFoundException nnfEx)
			{
				handleWrapper.rollback();
				throw new TransportException(
						"Cannot import in text only mode: object " + objectName
								+ " does not exist.");
			}
			catch (NamingException e)
			{
				handleWrapper.rollback();
				throw new TransportException(
						"Cannot import in text only mode: failed to lookup object "
								+ objectName, e);
			}
			try
			{
				//read the text data
				textData = new PcdTransportTextData(objectUrl);
				textData.readDataInput(aTransportDataInput);
			}
			catch (Exception ex)
			{
				// A failure here throws without an explicit rollback; only leave() in the finally
				// block runs for this path.
				throw new TransportException("Failed to read text data", ex);
			}
			try
			{
				// Do not disturb other transactions!
				xfsObject = transactionHandle
						.cloneAndPutIntoTransactionCache(xfsObject);

				//merge text data into unit
				TextDataMerger merger = new TextDataMerger(transactionHandle, xfsObject, textData);
				// The merge is reported as UNIT_REIMPORTED, the same event a full reimport raises.
				merger.doMerge();
				// TODO: decide whether this is a modify or not, or at least write 
				// a new event that states that the text properties of this object 
				// have been modified
				transactionHandle.registerEvent(xfsObject, XfsOperation.UNIT_REIMPORTED,
						aImportDescriptor.getObjectType(), null, null);
			}
			catch (NamingException ex)
			{
				handleWrapper.rollback();
				throw new TransportException(
						"Failed to merge text data into object " + objectName, ex);
			}
			// Commit is reached only when lookup, read and merge have all succeeded.
			handleWrapper.commit();
		}
		catch (PcdNamingException e)
		{
			throw new TransportException(e);
		}
		finally
		{
			handleWrapper.leave();
		}
	}

	/**
	 * Write the text properties of the pcd object with a name
	 * 
	 * @see com.torberel.portal.transport.ITransportManager#writeTransportData(com.torberel.portal.transport.ITransportDataOutput)
	 */
	public void writeTransportData(ITransportDataOutput aDataOutput)
			throws IOException
	{
		try
		{
			// Export uses the current transaction handle, not a newly required one, so nothing is
			// committed or left here.
			TransactionHandle transactionHandle = TransactionHandleFactory.getInstance()
					.getTransactionHandle();
			getTextData(transactionHandle).writeTextData(aDataOutput);
		}
		catch (NamingException ne)
		{
			// TransportException is thrown from a method declared to throw IOException, so it is
			// taken here as an IOException subtype.
			throw new TransportException(
					"Failed to collect text data for object "
							+ pcdObjectName.toString(), ne);
		}

	}

	/**
	 * Returns the text data of the Unit and the text data of all children, collected
	 * for the <code>locales</code> of this manager.
	 * 
	 * @param transactionHandle
	 * @return the text data of the whole subtree
	 * @throws NamingException
	 */
	public PcdTransportTextData getTextData(TransactionHandle transactionHandle)
			throws NamingException
	{
		// Text is gathered from the unit that holds the object, but traversal starts at the object
		// itself.
		XfsObject xfsObject = xfsLookup(transactionHandle, pcdObjectName);
		IBasicUnit unit = xfsObject.getUnit();
		TextDataCollector collector = new TextDataCollector(null, unit, locales);
		// traversal mode 2: whole subtree
		xfsObject.traverseSubtree(null, collector, 2);
		return collector.getTextData();
	}

}
