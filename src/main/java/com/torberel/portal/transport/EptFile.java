package com.torberel.portal.transport;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

/**
 * Read-only view of a transport file. The jar is opened lazily on first access, and after close()
 * every accessor throws.
 */
public class EptFile
implements ITransportDataInput, IEptFileConstants
{
	private static final String CLASSNAME = "[" + EptFile.class.getName() + "]";
	
	private static ILogger logger = Logger.getLogger(EptFile.class.getName());
	
	private JarFile jarFile;
	private File file;
	private boolean isClosed;
	private boolean isInitialized;
	
	private List<EptEntry> entryList;
	private Map<String, EptEntry> entryMap;
	
	private BasicObjectDescriptor objectDescriptor;
	
	/**
	 * Create an EptFile object from an existing transport file.
	 * If no such file exists a FileNotFoundException is thrown.
	 */
	public EptFile(File aEptFile)
	throws IOException
	{
		super();

		/*
		 * Check for transport file existence and read permission.
		 * If the check is successful, the file is opened and initialized
		 * on the first access.
		 */		
		try
		{
			// Only existence and readability are checked here; the file is opened later in init().
			if (! aEptFile.exists())
			{
				throw new FileNotFoundException(
						CLASSNAME + "<init>: transport file not found: " + aEptFile);
			}
			else
			if (! aEptFile.canRead())
			{
				throw new TransportFileException(
					 CLASSNAME + "<init>: cannot read file: " + aEptFile);
			}
		}
		catch (SecurityException sEx)
		{
			throw new SystemAccessControlException(
				CLASSNAME + "<init>: access to transport file " +
				aEptFile + " denied by security manager.", sEx);
		}
		
		file = aEptFile;
		isClosed = false;
		isInitialized = false;
		entryList = null;
		entryMap = null;
		objectDescriptor = null;
	}

	/*--------------------------------------------------------*
	 * inherited methods
	 *---------------------------------------------------------*/
	/**
	 * Get a TransportDataEntry by name.
	 */
	public TransportDataEntry getEntry(String aEntryName)
	throws IOException
	{
		ensureOpen();
		// Returns null when there is no entry with that name.
		return (TransportDataEntry)entryMap.get(aEntryName);
	}

	/**
	 * Gets a list of all entries in the transport file.
	 * Entries for the object descriptor and catalog are
	 * not included.
	 */
	public List<? extends EptEntry> getEntryList() throws IOException
	{
		ensureOpen();
		// The live internal list is returned, not a copy.
		return entryList;
	}

	/**
	 * Gets an InputStream object for a {@link TransportDataEntry}.
	 */
	public InputStream getInputStream(TransportDataEntry aDataEntry)
	throws IOException
	{
		ensureOpen();
		EptEntry eptEntry = null;

		if (aDataEntry instanceof EptEntry)
		{
			eptEntry = (EptEntry)aDataEntry;
		}
		else
		{
			// Entries of other types are looked up by name, so only the name has to match.
			eptEntry = getEptEntry(aDataEntry.getName());
			if (eptEntry == null)
			{
				throw new TransportFileException(
				CLASSNAME + "getInputStream(): data entry not found: " +
				aDataEntry.getName());
			}
		}
		return jarFile.getInputStream(eptEntry.getZipEntry());
	}

	/**
	 * Gets the transport file name.
	 */
	public String getName()
	{
		return file.getName();
	}
	
	/**
	 * Gets the absolute transport file path.
	 */
	public String getAbsolutePath()
	{
		return file.getAbsolutePath();
	}
	
	/**
	 * Closes the transport file.
	 */
	public void close()
	throws IOException
	{
		if (! isClosed)
		{
			// Set first, so a failure in jarFile.close() still leaves the object closed and a
			// second close does nothing.
			isClosed = true;
			entryList = null;
			entryMap = null;
			objectDescriptor = null;
			// jarFile is null if the file was closed before it was ever accessed.
			if (jarFile != null)
			{
				jarFile.close();
				jarFile = null;
			}
		}
	}
		
	/*--------------------------------------------------------*
	 * helpers
	 *---------------------------------------------------------*/
	
	/**
	 * Checks if the transport file is still valid, and
	 * initializes the object, if not is already done.
	 */
	private void ensureOpen()
			throws IOException
	{
		if (isClosed)
		{
			throw new TransportFileException("Transport file " + 
					getAbsolutePath() + " is already closed.");
		}
		else
		if (! isInitialized)
		{
			// isInitialized is set only after init() has fully succeeded, so an init that fails is
			// tried again on the next access. The jar it opened is reassigned without being
			// closed.
			init();
		}
	}

	/**
	 * Initializes the EptFile, opens the underlaying JarFile,
	 * reads the transport catalog and the object descriptor
	 * of the object in the transport file.
	 */
	private void init()
	throws IOException
	{
		try
		{
			jarFile = new JarFile(file, false);
		}
		catch (SecurityException sEx)
		{
			throw new SystemAccessControlException(
				CLASSNAME + "<init>: access to transport file " +
				file + " denied by security manager.", sEx);
		}

		EptObjectDescriptorHandler ocHandler = new EptObjectDescriptorHandler();
		ZipEntry zipEntry = jarFile.getEntry("TRANSPORT-INF/ObjectDescriptor.properties");
		if (zipEntry == null)
		{
			throw new TransportFileException(CLASSNAME + "init(): " +
			"object descriptor entry " +
			"TRANSPORT-INF/ObjectDescriptor.properties" + " missing in transport file: " +
			getAbsolutePath());
		}
		
		InputStream is = null;
		try
		{
			is = jarFile.getInputStream(zipEntry);
			objectDescriptor = ocHandler.read(is);
		}
		finally
		{
			try { if (is != null) is.close(); }
			catch (IOException ioEx)
			{
				if (logger.isWarning())
				{
					logger.warning("Failed to close object descriptor entry " +
							"TRANSPORT-INF/ObjectDescriptor.properties" +
							" in file " + getAbsolutePath(), ioEx);
				}
			}
		}
		
		// read and add manifest
		Manifest manifest = jarFile.getManifest();
		if (manifest != null)
		{
			// Must come after the descriptor has been read, because objectDescriptor is null until
			// then.
			objectDescriptor.setManifest(manifest);
			if (logger.isDebug())
			{
				logger.fine("init(): got manifest file.");
			}

		}

		// read catalog
		EptCatalogHandler catalogHandler = new EptCatalogHandler();
		zipEntry = jarFile.getEntry("TRANSPORT-INF/Catalog");
		if (zipEntry == null)
		{
			throw new TransportFileException(CLASSNAME + "init(): " +
			"catalog entry " + "TRANSPORT-INF/Catalog" + " missing in transport file: " +
			getAbsolutePath());
		}
		
		try
		{
			is = jarFile.getInputStream(zipEntry);
			catalogHandler.readCatalog(is);
		}
		finally
		{
			try { is.close(); }
			catch (IOException ioEx)
			{
				if (logger.isWarning())
				{
					logger.warning("Failed to close catalog entry " +
							"TRANSPORT-INF/Catalog" + " in file " + getAbsolutePath(), ioEx);
				}
			}
		}
		
		// collect the data entries, skipping META-INF and TRANSPORT-INF entries
		int entrySize = jarFile.size();
		entryList = new ArrayList<EptEntry>(entrySize);
		entryMap = new HashMap<String, EptEntry>(entrySize);
		String entryName = null;
		EptEntry eptEntry = null;
		Enumeration<? extends ZipEntry> jarFileEnum = jarFile.entries();

		while (jarFileEnum.hasMoreElements())
		{
			zipEntry = (ZipEntry) jarFileEnum.nextElement();
			entryName = zipEntry.getName();
			
			// This is a prefix match, so any name beginning with these strings is skipped,
			// including names that are not inside those directories.
			if (entryName.startsWith("META-INF") || entryName.startsWith("TRANSPORT-INF"))
			{
				continue;
			}

			eptEntry = new EptEntry(zipEntry);
			// Entries that the catalog does not list get a null qualifier.
			eptEntry.setQualifier(catalogHandler.getQualifier(entryName));
			entryList.add(eptEntry);
			entryMap.put(entryName, eptEntry);
		}
		
		isInitialized = true;
	}
	
	protected EptEntry getEptEntry(String aEntryName)
	throws IOException
	{
		return (EptEntry)getEntry(aEntryName);
	}
	
	public IObjectDescriptor getObjectDescriptor()
	throws IOException
	{
		ensureOpen();
		return objectDescriptor;
	}
}
