package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.ILogEntry;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.UserSpecificLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Import of a portal design. TODO: Implement abstract import manager which is
 * responsible for retrieval of version meta data and instances of appropriate
 * importer.
 * 
 */
public class ImportManager 
{

	/**
	 * Logger for caller specific log messages.
	 */
	private final UserSpecificLogger logger = new UserSpecificLogger();

	/**
	 * Text manager for retrieving texts required in log messages.
	 */
	private final TextManager textManager = new TextManager();


	/**
	 * Name of the portal data file.
	 */
	private static final String PORTAL_DATA_FILE = "portal.zip";

	/**
	 * Name of the ITS data file.
	 * 
	 */
	private static final String ITS_DATA_FILE = "its.zip";

	/**
	 * Name of the meta data file.
	 */
	private static final String META_DATA_FILE = "metaData.properties";

	/**
	 * Upgrade document file name.
	 */
	private static final String UPGRADE_DOC_FILE = "upgrade.xml";

	/**
	 * Name of design name property inside meta data.
	 */
	private static final String META_DATA_DESIGN_NAME = "designName";

	/**
	 * Name of design id property inside meta data.
	 */
	private static final String META_DATA_DESIGN_ID = "designId";

	/**
	 * Index of portal data in the extracted data array.
	 */
	private static final int PORTAL_DATA = 0;

	/**
	 * Index of ITS data in the extracted data array.
	 */
	private static final int ITS_DATA = 1;

	/**
	 * Index of meta data in the extracted data array.
	 */
	private static final int META_DATA = 2;

	/**
	 * Index of upgrade doc data in the extracted data array.
	 */
	private static final int UPGRADE_DOC = 3;

	private final IPortalDesignDataManager dataManager;

	/**
	 * The data manager is handed to every importer this instance creates; it is not checked for
	 * null here.
	 */
	public ImportManager(IPortalDesignDataManager dataManager) 
	{
		this.dataManager = dataManager;
	}

	public ILogEntry[] importDesign(byte[] designData,
			boolean overwriteExistingDesign, String userId, String sessionId)
			throws CannotLockDesignException 
	{
		return importDesign(designData, overwriteExistingDesign, null, userId,
				sessionId);
	}
	public ILogEntry[] importDesign(byte[] designData,
			boolean overwriteExistingDesign, String userId, String sessionId,
			boolean fMultiDataManagerMode)
			throws CannotLockDesignException 
	{
		return importDesign(designData, overwriteExistingDesign, null, userId,
				sessionId, fMultiDataManagerMode);
	}

	public ILogEntry[] importDesign(byte[] designData,
			boolean overwriteExistingDesign, String designId, String userId,
			String sessionId) throws CannotLockDesignException 
	{
		return importDesign(designData, overwriteExistingDesign, designId, userId,
				   sessionId, false);		
	}
	/**
	 * Picks the importer by whether the archive carries metaData.properties and passes the four
	 * extracted parts through unchanged; a null designId leaves id selection to the importer.
	 */
	public ILogEntry[] importDesign(byte[] designData,
			boolean overwriteExistingDesign, String designId, String userId,
			String sessionId, boolean fMultiDataManagerMode) throws CannotLockDesignException 	
	{

		// An empty array is rejected as well, because it would yield no zip entries and every
		// extracted part would be null.
		if ((designData == null) || (designData.length == 0)) 
		{
			if (logger.doLog(LogLevel.ERROR)) 
			{
				logger.error("Unable to import. No zip input stream available.");
			}

			throw new IllegalArgumentException("No designData available.");
		}

		if (designId != null && logger.doLog(LogLevel.DEBUG)) 
		{
			logger.debug(new StringBuffer(128).append("Using designId \"")
					.append(designId).append(
							"\"which has been externally set."));
		}

		// Extraction failures are only logged, so any part may arrive here as null.
		byte[][] data = extractData(designData);

		DesignImporter designImporter;

		// Without meta data the design stems from a 5.0 export
		if (data[META_DATA] == null) 
		{
			designImporter = new Design50Importer(dataManager, designId);

		} 
		else 
		{
			designImporter = new Design60Importer(dataManager, designId);
		}

		return designImporter.importDesign(data[PORTAL_DATA],
				data[ITS_DATA], data[META_DATA], data[UPGRADE_DOC],
				overwriteExistingDesign, userId, sessionId, fMultiDataManagerMode);
	}

	/**
	 * Runs the upgrade on an already stored design without reading any archive.
	 */
	public void upgradeGenerateSave(IPortalDesignInfo design) 
	{
		new DesignImporterBaseFunctionality(dataManager)
				.upgradeGenerateSave(design);
	}

	/**
	 * <p>
	 * Extract data from the overall design data which is given in byte
	 * arrays.<br>
	 * The resulting array consists of 4 entries. The order of the entries has
	 * to be consistent with design.
	 * </p>
	 * 
	 * @param designData
	 *            Design information from several files.
	 * 
	 * @return Data actually saved. <code>null</code> if for a specific data no
	 *         data is available.
	 */
	private byte[][] extractData(byte[] designData) 
	{
		long start = System.currentTimeMillis();

		// Slots follow PORTAL_DATA, ITS_DATA, META_DATA and UPGRADE_DOC; a slot stays null when
		// its entry is absent or reading stopped on an error.
		byte[][] result = new byte[4][];

		Arrays.fill(result, null);

		ZipInputStream masterDesignDataInputStream = new ZipInputStream(
				new BufferedInputStream(new ByteArrayInputStream(designData)));

		try 
		{

			ZipEntry ze;

			while ((ze = masterDesignDataInputStream.getNextEntry()) != null) 
			{
				String zipEntryName = ze.getName();

				// substring(1) also accepts a name with one leading character, for example
				// "/portal.zip"; an empty entry name would throw here and end extraction through
				// the catch below.
				if (zipEntryName.equals(PORTAL_DATA_FILE)
						|| zipEntryName.substring(1).equals(PORTAL_DATA_FILE)) 
				{
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug("Processing portal data file.");
					}
					result[PORTAL_DATA] = processInputStream(masterDesignDataInputStream);
				} 
				else if (zipEntryName.equals(ITS_DATA_FILE)
						|| zipEntryName.substring(1).equals(ITS_DATA_FILE)) 
				{
					if (logger.doLog(LogLevel.DEBUG)) 
					{
						logger.debug("Processing its data file.");
					}
					result[ITS_DATA] = processInputStream(masterDesignDataInputStream);

				} 
				else if (zipEntryName.equals(META_DATA_FILE)) 
				{
					if (logger.doLog(LogLevel.DEBUG)) 
					{
						logger.debug("Processing meta data file.");
					}
					result[META_DATA] = processInputStream(masterDesignDataInputStream);
				} 
				else if (zipEntryName.equals(UPGRADE_DOC_FILE)) 
				{
					if (logger.doLog(LogLevel.DEBUG)) 
					{
						logger.debug("Processing upgrade xml file.");
					}
					result[UPGRADE_DOC] = processInputStream(masterDesignDataInputStream);
				} 
				else 
				{
					if (logger.doLog(LogLevel.DEBUG)) 
					{
						logger.debug("Processing other file.");
					}
					// Unknown entries are still read to their end before the next entry is
					// requested.
					processInputStream(masterDesignDataInputStream);
				}
			}

		} 
		catch (Exception ex) 
		{
			logger.error(MessageFormat.format(
					"Exception caught during extracting designData: {0}",
					new String[] { ex.getMessage() }), ex);
		}

		// The elapsed time is formatted as a Float, so 15 ms is logged as "15.0".
		logger.info(MessageFormat.format("Data extracted from master zip file "
				+ "in {0} milliseconds.",
				new String[] { new Float(System.currentTimeMillis() - start)
						.toString() }));

		return result;
	}

	/**
	 * <p>
	 * Read byte data from the given input stream and return it as byte array.
	 * </p>
	 * <p>
	 * Opening and closing of the input stream is done outside.
	 * </p>
	 * 
	 * @param inputStream
	 *            Input stream to process. Must not be <code>null</code>.
	 * 
	 * @return An instance of a byte array where the data is saved.
	 * 
	 * @throws IOException
	 *             In case of any IO problems.
	 */
	private static byte[] processInputStream(InputStream inputStream)
			throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		OutputStream os = new BufferedOutputStream(bos);

		int c;

		while ((c = inputStream.read()) != -1) {
			os.write(c);
		}

		os.flush();
		// Closing only affects the in-memory buffer and makes sure every buffered byte is in bos
		// before it is copied out.
		os.close();

		return bos.toByteArray();
	}
}
