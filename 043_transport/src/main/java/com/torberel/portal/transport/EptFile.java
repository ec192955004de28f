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
 * transport file access and transport file utility class.
 *
 * 
 */
public class EptFile 
	implements IEptFileConstants, ITransportDataInput {

	/**********************************************************
	 * class variables
	 */

	/** unique classname for logging */
	private static final String CLASSNAME =
		"[" + com.torberel.portal.transport.EptFile.class.getName() + "]";

	/** logger */
	private static ILogger logger = Logger.getLogger(EptFile.class.getName());

	
	/**********************************************************
	 * instance variables
	 */

	private JarFile               jarFile;
	/**
	 * The constructor only checks the file. The jar is opened lazily by init() on the first call
	 * to ensureOpen().
	 */
	private File                  file;
	private boolean               isClosed;
	private boolean               isInitialized;
	private List<EptEntry>            entryList;
	private Map<String,EptEntry>          entryMap;
	private BasicObjectDescriptor objectDescriptor;


	/**********************************************************
	 * instance methods
	 */

	/**
	 * constructor.
	 *
	 * @param aEptFile the transport file
	 * @throws IOException if the input file does not exist or if it is not a readable file
	 * @throws SystemAccessControlException if the access to the input file is not allowed by the security manager
	 */
	public EptFile(File aEptFile)
		throws IOException {

		// A SecurityException from exists() or canRead() is wrapped so that callers see a checked
		// IOException subtype instead.
		try {
			if (!aEptFile.exists()) {
				throw new FileNotFoundException(CLASSNAME + "<init>: transport file not found: " + aEptFile);
			}
			if (!aEptFile.canRead()) {
				throw new TransportFileException(CLASSNAME + "<init>: cannot read file: " + aEptFile);
			}
		}
		catch (SecurityException sEx) {
			throw new SystemAccessControlException(CLASSNAME + "<init>: access to transport file " + aEptFile + " denied by security manager.", sEx);
		}

		file          = aEptFile;
		isClosed      = false;
		isInitialized = false;
		entryList     = null;
		entryMap      = null;
		objectDescriptor = null;
	}
	

	/**
	 * get the data entry with the given name.
	 *
	 * @param aEntryName the name of the data entry to get
	 * @return the named data entry or null if no such entry exists
	 * @throws IOException if an IO error occurs
	 */
	public TransportDataEntry getEntry(String aEntryName)
		throws IOException {

		ensureOpen();
		
		// The result is null when the name is unknown, and also for any META-INF or TRANSPORT-INF
		// entry, because init() never adds those to the map.
		return (TransportDataEntry) entryMap.get(aEntryName);
	}


	/**
	 * get a list of the data entries in this transport file.
	 *
	 * @return the list of TransportDataEntry objects in this transport file
	 * @throws IOException if an IO error occurs
	 */
	public List<? extends EptEntry> getEntryList()
		throws IOException {

		ensureOpen();
		
		return entryList;
	}

    
	/**
	 * get an InputStream for reading the contents of the given data entry.
	 *
	 * @param aDataEntry the entry to get an InputStream for
	 * @return an InputStream for reading the content of the given entry
	 * @throws IOException if an IO error occurs
	 */
	public InputStream getInputStream(TransportDataEntry aDataEntry)
		throws IOException {

        EptEntry eptEntry = null;
        
		ensureOpen();

        // An entry from another source is looked up again by name, so it only works if this file
        // contains an entry with the same name.
        if (aDataEntry instanceof EptEntry) {
            eptEntry = (EptEntry) aDataEntry;
        }
        else {
            eptEntry = getEptEntry(aDataEntry.getName());
            if (eptEntry == null) {
                throw new TransportFileException(CLASSNAME + "getInputStream(): data entry not found: " + aDataEntry.getName());
            }
        }
        
        return jarFile.getInputStream(eptEntry.getZipEntry());
	}


    /**
	 * get the file name.
	 *
	 * @return the name of this transport file
	 */
	public String getName() {
		
		return file.getName();
	}
    

	/**
	 * get the absolute path and name of this file.
	 *
	 * @return the absolute path and name of this transport file
	 */
	public String getAbsolutePath() {

		return file.getAbsolutePath();
	}


	/**
	 * close the transport file.
	 *
	 * @throws IOException if an IO error occurs
	 */
	public void close()
		throws IOException {

		// Closing is idempotent. Afterwards every accessor fails in ensureOpen(), while getName()
		// and getAbsolutePath() still work.
		if (!isClosed) {
			isClosed         = true;
			entryList        = null;
			entryMap         = null;
			objectDescriptor = null;
			if (jarFile != null) {
				jarFile.close();
				jarFile = null;
			}
		}
	}

	
	/**
	 * check if file is open, initialize if necessary.
	 *
	 * @throws IOException if an IO error occurs
	 */
	private void ensureOpen()
		throws IOException {

		if (isClosed) {
			throw new TransportFileException("Transport file " + getAbsolutePath() + " is already closed.");
		}
		// If init() throws, isInitialized stays false and the next call tries again. A JarFile
		// opened by the failed attempt is then replaced without being closed.
		if (!isInitialized) {
			init();
		}
	}
	

	/**
	 * initialization.
	 *
	 * @throws IOException if an IO error occurs 
	 */
	private void init()
		throws IOException {

		try {
			// The second argument, false, turns off verification of jar signatures.
			jarFile = new JarFile(file, false);
		}
		catch (SecurityException sEx) {
			throw new SystemAccessControlException(CLASSNAME + "<init>: access to transport file " + file + " denied by security manager.", sEx);
		}
		EptObjectDescriptorHandler ocHandler = new EptObjectDescriptorHandler();
		ZipEntry	zipEntry	= jarFile.getEntry("TRANSPORT-INF/ObjectDescriptor.properties");
		if (zipEntry == null) {
			throw new TransportFileException(CLASSNAME +
											 "init(): object descriptor entry " +
											 "TRANSPORT-INF/ObjectDescriptor.properties" + " missing in transport file: " + getAbsolutePath());
		}
		InputStream		is	= null;
		try {
			is = jarFile.getInputStream(zipEntry);
			// The descriptor has to be read before the manifest step, which calls setManifest on
			// it.
			objectDescriptor = ocHandler.read(is);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException ioEx) {
				if (logger.isWarning()) {
					logger.warning("Failed to close object descriptor entry " +
					               "TRANSPORT-INF/ObjectDescriptor.properties" + " in file " + getAbsolutePath(), ioEx);
				}
			}
		}
		Manifest	manifest	= jarFile.getManifest();
		if (manifest != null) {
			// A jar without a manifest is accepted, and the descriptor simply gets no manifest.
			objectDescriptor.setManifest(manifest);
			if (logger.isDebug()) {
				logger.fine("init(): got manifest file.");
			}
		}
		EptCatalogHandler catalogHandler = new EptCatalogHandler();
		zipEntry = jarFile.getEntry("TRANSPORT-INF/Catalog");
		if (zipEntry == null) {
			throw new TransportFileException(CLASSNAME +
											 "init(): catalog entry " +
											 "TRANSPORT-INF/Catalog" +
				" missing in transport file: " + getAbsolutePath());
		}
		is = null;
		try {
			is = jarFile.getInputStream(zipEntry);
			catalogHandler.readCatalog(is);
		}
		finally {
			try {
				if (is != null) {
					is.close();
				}
			}
			catch (IOException ioEx) {
				if (logger.isWarning()) {
					logger.warning("Failed to close catalog entry " +
					               "TRANSPORT-INF/Catalog" + " in file " + getAbsolutePath(), ioEx);
				}
			}
		}
		// jarFile.size() counts all entries, including the metadata ones that are skipped, so it
		// is an upper bound for the initial capacity.
		int	entrySize	= jarFile.size();
		entryList = new ArrayList<EptEntry>(entrySize);
		entryMap  = new HashMap<String,EptEntry>(entrySize);
		String	entryName	= null;
		EptEntry eptEntry	= null;
		Enumeration<? extends ZipEntry>	jarFileEnum	= jarFile.entries();
		while (jarFileEnum.hasMoreElements()) {
			zipEntry = (ZipEntry)jarFileEnum.nextElement();
			entryName = zipEntry.getName();
			// skip the jar meta data and the transport meta data
			if (!(entryName.startsWith("META-INF") || entryName.startsWith("TRANSPORT-INF"))) {
				eptEntry = new EptEntry(zipEntry);
				// Each data entry takes its qualifier from the catalog by entry name. What a name
				// with no catalog line receives depends on EptCatalogHandler.
				eptEntry.setQualifier(catalogHandler.getQualifier(entryName));
				entryList.add(eptEntry);
				entryMap.put(entryName, eptEntry);
			}
		}
		// This is set last, so only a fully completed init() marks the file as initialized.
		isInitialized = true;
	}


    /**
	 * get the EptEntry object for the given data entry name.
	 * This is a convenience method which does the same as {@link #getEntry} but
	 * returns the entry as an EptEntry.
	 *
	 * @param aEntryName the entry name
	 * @return an EptEntry for the given entry name (or null if no such entry exists)
	 * @throws IOException in case of an IO error
	 */
	protected EptEntry getEptEntry(String aEntryName)
		throws IOException {
			
		return (EptEntry)getEntry(aEntryName);		
	}


	public IObjectDescriptor getObjectDescriptor() 
		throws IOException {

		ensureOpen();
		
		return objectDescriptor;
	}


	
}
