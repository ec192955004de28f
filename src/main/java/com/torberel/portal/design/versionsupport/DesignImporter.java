package com.torberel.portal.design.versionsupport;

import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.ConflictWithValueParameterException;
import com.torberel.portal.design.CssDeclarationParameter;
import com.torberel.portal.design.DataManager;
import com.torberel.portal.design.DefaultValueExistsException;
import com.torberel.portal.design.DesignInfoNotFoundException;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.ILogEntry;
import com.torberel.portal.design.IPortalCssDeclarationItsImageParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameter;
import com.torberel.portal.design.IPortalCssDeclarationParameterPool;
import com.torberel.portal.design.IPortalCssDeclarationPortalImageParameter;
import com.torberel.portal.design.IPortalCssValueParameter;
import com.torberel.portal.design.IPortalCssValueParameterPool;
import com.torberel.portal.design.IPortalDesignDataManager;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.PortalDesignVersionInfo;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.log.LogLevel;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

abstract class DesignImporter extends DesignImporterBaseFunctionality {

	/**
	 * Textmanager which returns the text for the log messages.
	 */
	protected final TextManager textManager = new TextManager();
	/**
	 * Id of new design. Set by the constructor or by setDesignId.
	 */
	private String designId = null;
	/**
	 * Name of new design. Set by setDesignName.
	 */
	private String designName = null;
	/**
	 * Id of origin design. Copied design.
	 */
	private String originDesignId = null;
	/**
	 * Version of the new design. Set using setVersion method.
	 */
	private IPortalDesignVersionInfo version = null;
	/**
	 * Design the imported values are transferred into.
	 */
	protected IPortalDesignInfo design = null;
	/**
	 * All css data available for all browsers. Keys in map are
	 * IBrowserDescriptor objects and values are the css data stored as
	 * properties object.
	 */
	private final Map cssData = new HashMap(16);
	/**
	 * All imported portal image data.
	 */
	private final Map portalImageData = new HashMap(256);
	/**
	 * All imported ITS image data.
	 */
	private final Map itsImageData = new HashMap(256);

	/**
	 * Protected class constructor.
	 *
	 * @param dataManager   DataManager object to work against the client database.
	 * @param designId      DesignId of the new design.
	 */
	protected DesignImporter(IPortalDesignDataManager dataManager, String designId) {
		super(dataManager);
		this.designId = designId;
	}

	/**
	 * This method has to be implemented by the extending classes. This
	 * classes do know if a file name does or does not contain a browser name.
	 *
	 * @param fileName   The name of the file. A valid file name for example
	 *                   on the file systems design zip file.
	 * @return           The browser id which is "extracted" from the file
	 *                   name. Returns null is no browser is available.
	 */
	protected abstract String getBrowserId(String fileName);

	/**
	 * This method has to be overwritten by the extending classes and
	 * extracts all required information from the byte array containing all
	 * metadata and set this parameter directly.
	 *
	 * @param mb  byte array containing all required metadata. Should be
	 *            "normalized" to a specified level.
	 */
	protected abstract void setDesignNameAndIdAndVersionAndOrigin(byte[] mb);

	/**
	 * Method called by preparePortalDesignData for each css file found in the
	 * zip file.
	 *
	 * @param fileName   Name of the css file.
	 */
	protected abstract void handleCssFile(String fileName);

	/**
	 * Method called by prepareCssParameterValues for each css parameter name
	 * found in the 'browser'-specific css properties file. Extending classes
	 * can modify the value of this css parameter.
	 * The returned String will be used to set the (new) parameter value.
	 *
	 * @param key    css parameter name
	 * @param value  css parameter value
	 */
	protected abstract String handleCssValue(String key, String value);

	/**
	 * This method has to be implemented by the extending classes. This
	 * has to "translate" the content of designMetaData (can be null) into
	 * old version specific metaData (returned byte array) or return
	 * designMetaData is not null.
	 *
	 * @param portalDesignData   Byte array containing the whole design
	 *                           zip file. All design values that are
	 *                           relevant for downward comaptibility can
	 *                           be extracted from this array.
	 * @param designMetaData     Can be null. This parameter contains metadata
	 *                           from the current version.
	 * @return                   byte array containing metadata in a downward
	 *                           compatible mode.
	 */
	protected abstract byte[] getByteArrayContainingMetaData(byte[] portalDesignData,
			byte[] designMetaData);

	/**
	 * Imports a design into the portal database. Equivalent to calling
	 * the multi data manager variant with multiDataManagerMode set to false.
	 *
	 * @param portalData   This byte array has to contain a valid design zip
	 *                     file. Must not be null.
	 * @param itsData      byte array which contains all transported ITS image
	 *                     data. This byte array can be null.
	 * @param metaData     this byte array contains all additional information
	 *                     which is imported into the design object. This array
	 *                     can be null.
	 * @param upgradedoc   Upgrade document. Can be null.
	 * @return             List of logEntries of this call.
	 * @throws CannotLockDesignException   If the design cannot be locked for
	 *                     any reason this exception is thrown.
	 * @throws NoPortalDataAvailableException   This exception is thrown, if no
	 *                     portal data is available.
	 */
	ILogEntry[] importDesign(byte portalData[], byte itsData[], byte
			metaData[], byte upgradedoc[], boolean overwrite, String userId, String sessionId)
					throws CannotLockDesignException
					{
		return importDesign(portalData, itsData, metaData, upgradedoc, overwrite, userId, sessionId, false);
					}

	/**
	 * This method performs the whole import of a design into the portal
	 * database. The portalData parameter has to be specified and has to
	 * contain a valid portal design zip file.
	 * This works in general as follows:
	 * <br>- The design is locked (not in multi data manager mode).
	 * <br>- The existing design is reused or a new design object is created
	 * as a copy of a template design.
	 * <br>- All parameters and images contained in the zip files are
	 * transferred into the design object.
	 * <br>- Upgrade, generate and save are performed (not in multi data
	 * manager mode) and the lock is released.
	 * <br>Runtime exceptions occurring while importing the design are
	 * logged. For complete logging informations see the array of logEntries
	 * returned by this method.
	 *
	 * @see                com.torberel.portal.design.versionsupport.DesignImporterFactory#createDesignImporter
	 * @param portalData   This byte array has to contain a valid design zip
	 *                     file. Must not be null.
	 * @param itsData      byte array which contains all transported ITS image
	 *                     data. This byte array can be null.
	 * @param metaData     this byte array contains all additional information
	 *                     which is imported into the design object. This array
	 *                     can be null.
	 * @param upgradedoc   Upgrade document. Can be null; only its size is
	 *                     logged.
	 * @param multiDataManagerMode  Will be true if the design import is performed
	 *                     in the scope of the multi data manager design import.
	 * @return             List of logEntries. This is an one-dimensional
	 *                     array of object of type <ILogEntry> which contains
	 *                     the complete log of this call.
	 * @throws CannotLockDesignException   If the design cannot be locked for
	 *                     any reason this exception is thrown.
	 * @throws IllegalStateException       This exception is thrown, if not all
	 *                     required values are set.
	 * @throws NoPortalDataAvailableException   This exception is thrown, if no
	 *                     portal data is available.
	 */
	ILogEntry[] importDesign(byte portalData[], byte itsData[], byte
			metaData[], byte upgradedoc[], boolean overwrite, String userId, String sessionId, boolean multiDataManagerMode)
					throws CannotLockDesignException
					{
		if (logger.doLog(LogLevel.DEBUG))
			logger.debug("importDesign has been invoked.");
		// Only null portal data is rejected here. An empty array passes and is merely logged as an
		// error in prepareDesignValues.
		if (portalData == null) {
			throw new NoPortalDataAvailableException("No portalData available. The stream that should be imported " +
			"seems not to contain valid design data.");
		}
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug("PortalData: "+portalData.length+" bytes.");
		}
		if (metaData != null) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("MetaData: "+metaData.length+" bytes.");
			}
		}
		else {
			if (logger.doLog(LogLevel.DEBUG))
				logger.debug("No MetaData available, designs seems to be 5.0 design.");
		}
		if (upgradedoc != null) {
			if (logger.doLog(LogLevel.DEBUG))
				logger.debug("Upgrade Doc: "+upgradedoc.length+" bytes.");
		}
		if (dataManager == null)
			throw new IllegalStateException("DataManager is null.");
		// Subclasses must call setDesignId, setDesignName and so on from here. The checks that
		// follow depend on those fields having been set by this call.
		setDesignNameAndIdAndVersionAndOrigin(getByteArrayContainingMetaData(portalData, metaData));
		if (designId == null)
			throw new IllegalStateException("designId must not be null.");
		if (designName == null) {
			throw new IllegalStateException("designName must not be null.");
		}
		// The lock is taken before the try block, so if locking fails the finally block never
		// tries to release a lock that was not acquired. In multi data manager mode the caller
		// owns the lock and also the upgrade, generate and save step.
		if (!multiDataManagerMode)
			((DataManager)dataManager).setDesignLock(designId, userId, sessionId);
		// The nested try makes sure the lock is released even if logging in the inner catch
		// throws. A RuntimeException from any step is logged, not rethrown. Callers detect failure
		// only through the returned log entries.
		try {
			try {
				prepareDesign(overwrite, version);
				if (design == null)
					throw new IllegalStateException("design must not be null");
				if (logger.doLog(LogLevel.IMPORTANT_INFO))
					logger.importantInfo("New design prepared.");
				prepareDesignValues(portalData, itsData);
				if (logger.doLog(LogLevel.IMPORTANT_INFO))
					logger.importantInfo("Design values extracted from zip file.");
				transferDesignValues();
				if (logger.doLog(LogLevel.IMPORTANT_INFO))
					logger.importantInfo("Design values transfered into new design.");
				if (!multiDataManagerMode)
					upgradeGenerateSave(design);
				if (logger.doLog(LogLevel.IMPORTANT_INFO))
					logger.importantInfo("Upgrade, generate and save performed.");
			}
			catch (RuntimeException ex) {
				if (logger.doLog(LogLevel.ERROR))
					logger.error(ex.getClass().getName() + "\" caught while " +
							"importing design \"" + designId + "\".", ex);
			}
		}
		finally {
			try {
				if (!multiDataManagerMode) {
					if (((DataManager)dataManager).releaseDesignLock(designId, userId, sessionId)) {
						if (logger.doLog(LogLevel.DEBUG))
							logger.debug("Lock released for design \"" + designId + "\".");
					}
					else {
						if (logger.doLog(LogLevel.WARNING))
							logger.warning("Cannot release lock for design \"" + designId + "\".");
					}
				}
			}
			catch (RuntimeException ex) {
				if (logger.doLog(LogLevel.ERROR))
					logger.error(ex.getClass().getName() + " caught while releasing " +
							"lock for design \"" + designId + "\".", ex);
			}
		}
		ILogEntry[] result = logger.getLogEntries();
		// The result is never null. When there are no entries, an empty array is returned.
		if (result == null) {
			result = new ILogEntry[0];
		}
		return result;
					}

	/**
	 * Returns for the specified browser the complete css values stored in a
	 * properties file.
	 *
	 * @param browser   IBrowserDescriptor containing the information for
	 *                  witch browser the css data is requested.
	 * @return          The requested css data for the specified browser.
	 */
	protected Properties getCssData(IBrowserDescriptor browser) {
		return (Properties)cssData.get(browser);
	}

	/**
	 * Adds a parameter properties object to the cssData map.
	 *
	 * @param browser   IBrowserDescriptor object describing the
	 *                  corresponding browser. Must not be null.
	 * @param prop      Properties object containing all css
	 *                  values for the specified browser. Must not
	 *                  be null.
	 */
	protected void addBrowserParameterProperties(IBrowserDescriptor browser,
			Properties prop) {
		if (browser == null)
			throw new IllegalArgumentException("browser must not be null.");
		if (prop == null)
			throw new IllegalArgumentException("prop must not be null.");

		// Each browser may be registered only once, and a second call for the same browser throws
		// IllegalStateException.
		if (cssData.get(browser) != null) {
			throw new IllegalStateException("Css data for browser \"" + browser.getId() +
			"\" are already available.");
		}
		cssData.put(browser, prop);
	}

	/**
	 * Sets the designId for the DesignImporter if no designId has been set
	 * yet. The designId should be a valid string.
	 *
	 * @param designId   DesignId of the design which ist transvered.
	 * @throws IllegalArgumentException   If the designId is not valid this
	 *                                    exception is thrown.
	 */
	protected void setDesignId(String designId) {
		if ((designId == null) || (designId.length() == 0)) {
			throw new IllegalArgumentException("Invalid designId: \"" + designId + "\".");
		}
		// The first id wins: an id given to the constructor cannot be replaced by metadata, and
		// later calls are ignored with a debug message.
		if (this.designId != null) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128)
			.append("DesignId has been alread set to \"").append(this.designId)
			.append("\". Current designId \"").append(designId).append("\" will be ignored."));
			}
			return;
		}
		this.designId = designId;
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(64)
		.append("DesignId set to \"").append(this.designId).append("\""));
		}
	}

	/**
	 * Sets the designName for this DesignImporter.
	 * The designName is used for the creation of a copy of a template
	 * design.
	 *
	 * @param designName   The name of the designName. Must not be null.
	 * @throws IllegalArgumentException   If the designName is null this
	 *                                    exception will be thrown.
	 */
	protected void setDesignName(String designName) {
		if (designName == null)
			throw new IllegalArgumentException("designName must not be null.");
		this.designName = designName;
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(64).append("DesignName set to \"")
		.append(this.designName).append("\""));
		}
	}

	/**
	 * Sets the version for this design. Will be used for the creation of the
	 * design.
	 *
	 * @param version      Version of the new design. This parameter is
	 *                     required. Must not be null.
	 * @throws IllegalArgumentException   If the version is null this
	 *                                    exception will be thrown.
	 */
	protected void setVersion(String version) {
		if (version == null)
			throw new IllegalArgumentException("version must not be null.");
		// The version string is wrapped in a PortalDesignVersionInfo and used by prepareDesign
		// when copying a template. If metadata never sets it, the later debug line calling
		// version.toString() will fail.
		this.version = new PortalDesignVersionInfo(version);
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("ParameterPool version set to \"")
		.append(this.version.toString()).append("\"."));
		}
	}

	/**
	 * Sets the origin design Id for this DesignImporter.
	 *
	 * @param originDesignId   Id of the design the imported design was
	 *                         derived from. Can be null.
	 */
	protected void setOriginDesignId(String originDesignId) {
		this.originDesignId = originDesignId;
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("Origin design set to \"")
		.append(this.originDesignId).append("\"."));
		}
	}

	/**
	 * Checks if the design does already exist. If the <b>overwrite</b>
	 * flag <b>isn't</b> set and the design does already exist the import
	 * will be cancelled. A design that exists and is a SAP template
	 * cannot be imported.
	 * <br>If the design doesn't exist a new design object will be created
	 * as a copy of a template design. The template design is taken from the
	 * origin design, from the upgrade document or, as a fallback, from the
	 * available SAP template designs. The designId and designName of the
	 * new design object will match the values set in this importer.
	 * <br>If the design does already exist no new designobject will be
	 * created and the old element will be used.
	 *
	 * @param overwrite   This flag indicates if it is allowed to overwrite
	 *                    an existing design. If the design exists and this
	 *                    value is false the import will be cancelled.
	 * @param version     Version of the new design.
	 * @throws CannotLockDesignException   If the design cannot be locked for
	 *                    any reason this exception is thrown.
	 */
	private void prepareDesign(boolean overwrite, IPortalDesignVersionInfo version)
	throws CannotLockDesignException {
		try {
			// When the design is not found, the exception leaves design null, and that null
			// selects the create-from-template branch below.
			design = dataManager.getDesignInfo(designId);
		}
		catch (DesignInfoNotFoundException ex) {
			if (logger.doLog(LogLevel.INFO))
				logger.info("Design doesn't exist currently: " + ex.getMessage(), ex);
		}
		// An existing design is only reused when overwrite is true and it is not an SAP template.
		// Its current values are then overwritten parameter by parameter.
		if (design != null) { // i.e. the design does already exist
			if (design.isSapTemplate()) {
				throw new IllegalStateException("Design exists and is SAP template. Cannot import.");
			}
			if (!overwrite) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to import design "
				+ "\"{0}\". Design already exists. If you really want to import " +
				"this design use the checkbox.", new String[] {design.getId()}));
				}
				throw new IllegalStateException("Design does already exist. Overwrite " +
				"existing design is false. Cannot import design.");
			}
		}
		else {
			// The template is looked up in this order: the origin design, then the template id in
			// the upgrade document, then the last SAP template in the data manager's list. Any
			// RuntimeException here is logged with code "1" and rethrown to importDesign.
			try {
				// get the template design - either from the origin design, the upgrade document or a fallback
				IPortalDesignInfo baseDesignInfo = null;

				try {
					if (originDesignId != null) {
						baseDesignInfo = getDataManager().getDesignInfo(originDesignId);
					}
					if (logger.doLog(LogLevel.DEBUG) && baseDesignInfo != null) {
						logger.debug(new StringBuffer(128).append("BaseDesignInfo retrieved ")
					.append("according to originDesignId (").append(baseDesignInfo.getId()).append(")"));
					}
				} catch (DesignInfoNotFoundException ex) {
					if (logger.doLog(LogLevel.WARNING)) {
						logger.warning("Exception caught while getting template design: " +
								ex + "", ex);
					}
				}
				//-----------------------------------------------------------
				// we could not find the basedesign => get it from the upgrade document
				//-----------------------------------------------------------
				if (baseDesignInfo == null) {
					try {
						baseDesignInfo = getDataManager().getDesignInfo(
								UpgradeDocument60Manager.UpgradeDocumentRootHandler
						.getTemplateDesignId(((DataManager)getDataManager()).getUpgradeDocument60Manager()
								.getUpgradeDocument().getDocumentElement()));
						if (logger.doLog(LogLevel.DEBUG) && baseDesignInfo != null) {
							logger.debug(new StringBuffer(128).append("BaseDesignInfo retrieved from ")
						.append("upgrade document (").append(baseDesignInfo.getId()).append(")"));
						}
					}
					catch (NoTemplateDesignIdAvailableException ex) {
						if (logger.doLog(LogLevel.WARNING)) {
							logger.warning("Exception caught while getting template design: " +
									ex + ".", ex);
						}
					}
					catch (DesignInfoNotFoundException ex) {
						if (logger.doLog(LogLevel.WARNING)) {
							logger.warning("Exception caught while getting template design: " +
									ex + ".", ex);
						}
					}
				}
				// we failed the get the base design - default to the last template design we find
				if (baseDesignInfo == null) {
					baseDesignInfo = getFallbackTemplateDesignInfo();
					if ((baseDesignInfo != null) && logger.doLog(LogLevel.WARNING)) {
						logger.warning(new StringBuffer(128)
					.append("Failed to retrieve base design. Defaulting to \"" +
					baseDesignInfo.getId() + "\"."));
					}
				}
				if (baseDesignInfo == null) {
					throw new IllegalStateException("baseDesignInfo is not available.");
				}
				// An origin design that is not an SAP template is replaced by the fallback
				// template rather than being copied.
				if (!baseDesignInfo.isSapTemplate()) {
					if (logger.doLog(LogLevel.WARNING)) {
						logger.warning(new StringBuffer(128)
					.append("Design \"").append(baseDesignInfo.getId())
					.append("\" is no sap template design."));
					}
					baseDesignInfo = getFallbackTemplateDesignInfo();
				}
				design = ((DataManager)dataManager).copyDesign(baseDesignInfo, designId, designName, version);
				if (logger.doLog(LogLevel.IMPORTANT_INFO)) {
					logger.importantInfo(MessageFormat.format("Design \"{0}\" has " +
					"been created. Base design was \"{1}\".", new String[] {design.getId(), baseDesignInfo.getId()}));
				}
			}
			catch (RuntimeException ex) {
				if (logger.doLog(LogLevel.ERROR)) {
					logger.error(textManager.getText("017", new String[] {"1", ex.getMessage()}), ex);
				}
				throw ex;
			}
		}
	}

	private IPortalDesignInfo getFallbackTemplateDesignInfo() {
		IPortalDesignInfo[] designInfos = dataManager.getDesignInfos();

		// The loop scans backwards, so the last SAP template in the returned array wins. It throws
		// if none exists, and that exception propagates out of prepareDesign.
		for (int i = designInfos.length; --i >= 0; ) {
			if (designInfos[i].isSapTemplate()) {
				return designInfos[i];
			}
		}
		throw new IllegalStateException("No template designs available.");
	}

	/**
	 * This method prepares all informations that are contained in byte
	 * array in the DesignImporter.
	 * Allthough the portalData does contain the whole design data this
	 * method extracts this informaion and stores them in internal
	 * Collections.
	 *
	 * @param portalData   Zip file that contains the whole portal design.
	 * @param itsData      Zip file that contains the whole ITS design.
	 */
	protected void prepareDesignValues(byte portalData[], byte itsData[]) {
		// Empty portal data is only logged, so importDesign continues and the transfer finds no
		// css data or images.
		if ((portalData == null) || (portalData.length <= 0)) {
			if (logger.doLog(LogLevel.ERROR)) {
				logger.error("No portal design data available.");
			}
		}
		else {
			try {
				preparePortalDesignData(new ZipInputStream(new BufferedInputStream
						(new ByteArrayInputStream(portalData))));
			}
			catch (Exception ex) {
				// Any failure while reading the zip is logged with code "2" and the import carries
				// on with whatever was collected.
				logger.error(textManager.getText("017", new String [] {"2", ex.getMessage()}), ex);
			}
		}
		if ((itsData == null) || (itsData.length <= 0)) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug("No ITS design data available.");
			}
		}
		else {
			try {
				prepareItsDesignData(new ZipInputStream(new BufferedInputStream
						(new ByteArrayInputStream(itsData))));
			}
			catch (Exception ex) {
				logger.error(textManager.getText("017", new String[] {"3", ex.getMessage()}), ex);
			}
		}
		// ITS data is read after portal data, and both collections are filled before printStatus
		// runs.
		printStatus();
	}

	/**
	 * Prepares the css parameter for the specified browser.
	 *
	 * @param browser   Browser for which the css parameter data should
	 *                  be processed.
	 * @param is        InputStream which contains all css data in a
	 *                  Properties file.
	 */
	private void prepareCssParameterValues(IBrowserDescriptor browser, InputStream is) {
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(MessageFormat.format("prepareCssData has been invoked for " +
					"browser \"{0}\".", new String[] {browser.getId()}));
		}

		Properties prop = new Properties();
		try {
			prop.load(is);
		}
		catch (Exception ex) {
			if (logger.doLog(LogLevel.ERROR)) {
				logger.error(MessageFormat.format("Unable to load css data for browser " +
						"\"{0}\". Exception caught: {1}", new String[] {browser.getId(), ex.getMessage()}), ex);
			}
		}
		// An empty or unreadable properties file is still registered for the browser. Its
		// parameters then all report "no css value available" instead of "no css data available".
		if (prop.isEmpty()) {
			logger.debug("Properties file for browser \"" + browser.getId() +
					"\" doesn't contain any data.");
		}
		for (Iterator it = prop.keySet().iterator(); it.hasNext(); ) {
			try {
				String key = (String)it.next();
				String curValue = (String)prop.get(key);
				// Subclasses may rewrite each value. They must not return null, because null would
				// throw a NullPointerException here that is logged and rethrown. Setting a value
				// for an existing key during keySet iteration does not change the structure of the
				// map.
				String newValue = handleCssValue(key, curValue);
				if (!newValue.equals(curValue)) {
					prop.setProperty(key, newValue);
				}
			}
			catch (RuntimeException ex) {
				logger.error(ex.getMessage(), ex);
				throw ex;
			}
		}
		// This throws IllegalStateException if the zip holds two properties files that map to the
		// same browser. preparePortalDesignData catches that and stops reading any further
		// entries.
		addBrowserParameterProperties(browser, prop);
	}

	/**
	 * Prepares the portal image and css for all specified browser
	 * identifiers. All imported data will be stored in an internal
	 * collection. No changes in the database will be performed in this
	 * method.
	 * The InputStream has to contain an array with all images and css data
	 * to import.
	 * All required informations ar stored in internal data and can be
	 * utilized after processing this method.
	 *
	 * @param portalZis   This InputStream contains the zip file with all
	 *                    image, css (and other) data.
	 */
	protected void preparePortalDesignData(ZipInputStream portalZis) {
		if (portalZis == null) {
			throw new IllegalArgumentException("portalZis must not be null.");
		}

		try {
			int c;
			int cssFileCounter = 0; // number of css files found
			int imageFileCounter = 0; // number of image files found
			int designPropertiesFileCounter = 0; // number of design properties files found
			OutputStream os;

			// Each entry is fully buffered in memory before it is classified. Entries other than
			// .css and .properties, including directories, are treated as portal images.
			for (ZipEntry ze = null; (ze = portalZis.getNextEntry()) != null; ) {
				String fileName = ze.getName();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				os = new BufferedOutputStream(bos);
				while((c = portalZis.read()) != -1) {
					os.write(c);
				}
				os.flush();
				os.close();

				if (fileName.endsWith(".css")) {
					cssFileCounter++;
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug(new StringBuffer(128)
					.append("Design property file \"").append(fileName)
					.append("\" detected."));
					}
					// Only the file name is passed on. The css content read into bos is discarded
					// here.
					handleCssFile(fileName);
				}
				else if (fileName.endsWith(".properties")) {
					designPropertiesFileCounter++;
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug(new StringBuffer(128)
					.append("Design property file \"").append(fileName)
					.append("\" detected."));
					}
					String browserId = getBrowserId(fileName);
					// getBrowserId may return null for names without a browser part. The data
					// manager is then asked for a null id, and a null browser only skips the file.
					IBrowserDescriptor browser = dataManager.getBrowser(browserId);

					if (browser != null) {
						prepareCssParameterValues(browser, new BufferedInputStream(new
								ByteArrayInputStream(bos.toByteArray())));
					}
					else {
						if (logger.doLog(LogLevel.INFO)) {
							logger.info(MessageFormat.format("No browser with id \"{0}\" " +
							"available. Unable to import css data for this browser.", new String[] {browserId}));
						}
					}
				}
				else {
					imageFileCounter++;
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug(new StringBuffer(128)
					.append("Image \"").append(fileName).append("\" deteced."));
					}
					preparePortalImageData(fileName, bos.toByteArray());
				}
			}
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(cssFileCounter + " css files detected.");
				logger.debug(designPropertiesFileCounter + " design property files detected.");
				logger.debug(imageFileCounter + " image files detected.");
			}
		}
		catch (IOException ex) {
			if (logger.doLog(LogLevel.ERROR)) {
				logger.error(textManager.getText("017", new String[] { "4", ex.getMessage() }), ex);
			}
		}
		catch (RuntimeException ex) {
			if (logger.doLog(LogLevel.ERROR)) {
				logger.error(textManager.getText("017", new String [] {"4", ex.getMessage()}), ex);
			}
		}
	}

	/**
	 * Prepares the ITS image for the import.
	 *
	 * @param itsZis   Zip data containing all ITS image data.
	 */
	private void prepareItsDesignData(ZipInputStream itsZis) {
		// ITS images are only imported when the preferred server type directory is named "portal",
		// compared case-insensitively.
		if (!getDataManager().getPreferredServerTypeBaseDir().getName().equalsIgnoreCase("portal")) {
			// ITS data is only imported for the portal server type
			return;
		}
		if (itsZis == null) {
			return;
		}

		try {
			int c;
			OutputStream os;

			for (ZipEntry ze = null; (ze = itsZis.getNextEntry()) != null; ) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();

				os = new BufferedOutputStream(bos);
				while((c = itsZis.read()) != -1) {
					os.write(c);
				}
				os.flush();
				os.close();
				prepareITSImageData(ze.getName(), bos.toByteArray());
			}
		}
		catch (IOException ex) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error(textManager.getText("017", new String[] { "5", ex.getMessage() }), ex);
		}
		catch (RuntimeException ex) {
			if (logger.doLog(LogLevel.ERROR))
				logger.error(textManager.getText("017", new String [] {"5", ex.getMessage()}), ex);
		}
	}

	/**
	 * Transvers all imported data into the previous imported design object.
	 */
	private void transferDesignValues() {
		// Portal values are transferred before ITS images, and both write into design, which
		// prepareDesign has set.
		transferPortalDesignValues();
		transferItsDesignValues();
	}

	/**
	 * Transfers the portal data into the design.
	 * For every browser the css values of the value parameters and the
	 * declaration parameters are taken from the imported .properties data.
	 * For portal image parameters the imported images are copied into the
	 * design.
	 */
	private void transferPortalDesignValues() {
		IPortalCssDeclarationParameterPool designParameterPool = dataManager.getDesignParameterPool();
		IPortalCssValueParameterPool designValuePool = dataManager.getDesignValueParameterPool();
		IBrowserDescriptor[] browsers = dataManager.getBrowsers();

		if (designParameterPool == null) {
			throw new IllegalStateException("parameterPool must not be null.");
		}
		if (designValuePool == null) {
			throw new IllegalStateException("Error ! Value pool must not be null !");
		}
		if (browsers == null) {
			throw new IllegalStateException("browsers must not be null.");
		}
		if ((browsers.length == 0) && logger.doLog(LogLevel.WARNING)) {
			logger.warning("No browsers available. Cannot import data.");
		}
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(new StringBuffer(128).append("Transfering portal design values. Version of imported ")
		.append("file is \"").append(version.toString()).append("\", version of current parameterpool is \"")
		.append(designParameterPool.getVersion().toString()).append("\", version of current value pool is \"")
		.append(designValuePool.getVersion().toString()).append("\"."));
		}
		// Browsers are processed from last to first. Value parameters are set before declaration
		// parameters, so references to value parameters already carry their imported values.
		for (int i = browsers.length; --i >= 0; ) {
			IPortalCssDeclarationParameter params [] = designParameterPool.getRulingParameters(browsers[i], false);
			IPortalCssValueParameter valParams[] = designValuePool.getRulingParameters(browsers[i], false);
			// A browser that has no properties file gets a null prop. The transfer methods treat
			// that as "no css data" and skip the browser's values, but its portal images are still
			// transferred.
			Properties prop = (Properties)cssData.get(browsers[i]);
			for (int ii = 0; ii < valParams.length; ii++) {
				transferPortalCssValue(valParams[ii], prop);
			}
			for (int j = params.length; --j >= 0; ) {
				if (params[j] instanceof IPortalCssDeclarationPortalImageParameter) {
					transferPortalImage((IPortalCssDeclarationPortalImageParameter)params[j]);
				}
				else {
					transferPortalCssValue(params[j], prop);
				}
			}
		}
	}

	private void transferPortalCssValue(IPortalCssValueParameter param, Properties prop) {
		if (prop == null) {
			if (logger.doLog(LogLevel.INFO)) {
				logger.info(new StringBuffer(128).append("No css data available for browser \"")
			.append(param.getBrowserDescriptor().getId()).append("\". This browser ")
			.append("was used by value parameter \"").append(param.getId()).append("\"."));
			}
			return;
		}
		String newCssValue = prop.getProperty(param.getId());
		if (newCssValue == null) {
			logger.info(new StringBuffer(128).append("No css value available for ")
		.append("value parameter \"").append(param.getId()).append("/")
		.append(param.getBrowserDescriptor().getId())
		.append("\". May be this value parameter has been added in a higher design version."));
			return;
		}
		// The empty string stands for "no current value" when getCssValue returns null. This makes
		// any non-blank imported value count as a change.
		String oldCssValue = new String();
		try{
			oldCssValue = param.getCssValue(design).toString();
		}
		catch(NullPointerException ex){
			logger.info("No value defined for value parameter \"" + param.getId() + "\" in browser section \"" + param.getBrowserDescriptor().getId() + "\" for design \"" + design.getId() + "\" .");
		}
		// Values are compared after trimming, so whitespace-only differences never trigger a
		// write.
		if (!oldCssValue.trim().equals(newCssValue.trim())) {
			try {
				// A parameter with a non-empty default value is never overwritten. This is logged
				// at INFO, not as a failure.
				if ((param.getDefaultCssValue() != null) && (param.getDefaultCssValue().toString().length() != 0)) {
					if (logger.doLog(LogLevel.INFO)) {
						logger.info(MessageFormat.format("Unable to set css value for value " +
							"parameter \"{0}\" for browser \"{1}\". Default values exists.",
							new String[] {param.getId(), param.getBrowserDescriptor().getId()}));
					}
				}
				else {
					param.setCssValue(design, newCssValue);

					// The cssData entry for the browser is updated after a successful set, so
					// printStatus and later readers see the value actually applied.
					getCssData(param.getBrowserDescriptor()).put(param.getId(), newCssValue);
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug(MessageFormat.format("CssValue for value parameter \"{0}\" and " +
							"browser \"{1}\" set to \"{2}\" for design \"{3}\". Old value was " +
							"\"{4}\".", new String[] {param.getId(), param.getBrowserDescriptor().getId(),
							newCssValue, design.getId(), oldCssValue}));
					}
				}
			}
			catch (DefaultValueExistsException ex) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to set css value for value " +
							"parameter \"{0}\" for browser \"{1}\": {2}", new String[] {param.getId(),
							param.getBrowserDescriptor().getId(), ex.getMessage()}));
				}
			}
			catch (Exception ex) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to set css value for value " +
							"parameter \"{0}\" for browser \"{1}\": {2}", new String[] {param.getId(),
							param.getBrowserDescriptor().getId(), ex.getMessage()}), ex);
				}
			}
		}
		else {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(MessageFormat.format("No update needed for value parameter \"{0}\" and browser " +
					"\"{1}\". Value has not changed. ({2}/{3})", new String[] {
					param.getId(), param.getBrowserDescriptor().getId(), oldCssValue, newCssValue}));
			}
		}
	}

	private void transferPortalCssValue(IPortalCssDeclarationParameter param, Properties prop) {
		if (prop == null) {
			if (logger.doLog(LogLevel.INFO)) {
				logger.info(new StringBuffer(128).append("No css data available for browser \"")
			.append(param.getBrowserDescriptor().getId()).append("\". This browser ")
			.append("was used by parameter \"").append(param.getId()).append("\"."));
			}
			return;
		}
		String newCssValue = prop.getProperty(param.getId());
		if (newCssValue == null) {
			logger.info(new StringBuffer(128).append("No css value available for ")
		.append("parameter \"").append(param.getId()).append("/")
		.append(param.getBrowserDescriptor().getId())
		.append("\". May be this parameter has been added in a higher design version."));
			return;
		}
		String oldCssValue = new String();
		try{
			oldCssValue = param.getCssValue(design).toString();
		}
		catch(NullPointerException ex){
			logger.info("No value defined for parameter \"" + param.getId() + "\" in browser section \"" + param.getBrowserDescriptor().getId() + "\" for design \"" + design.getId() + "\" .");
		}
		if (!oldCssValue.trim().equals(newCssValue.trim())) {
			try {
				// The same rule applies to declaration parameters: a non-empty default value
				// blocks the import of a value.
				if ((param.getDefaultCssValue() != null) && (param.getDefaultCssValue().toString().length() > 0)) {
					if (logger.doLog(LogLevel.INFO)) {
						logger.info(MessageFormat.format("Unable to set css value for parameter \"{0}\" for " +
								"browser \"{1}\". Default values exists.", new String[] {
								param.getId(), param.getBrowserDescriptor().getId()}));
					}
					return;
				}
				// A declaration parameter that references a value parameter takes its value from
				// that reference and is not set directly. The cast assumes every ruling parameter
				// is a CssDeclarationParameter, and a ClassCastException lands in the generic
				// catch below.
				if (((CssDeclarationParameter)param).getReference() == null) {
					param.setCssValue(design, newCssValue);

					getCssData(param.getBrowserDescriptor()).put(param.getId(), newCssValue);
					if (logger.doLog(LogLevel.DEBUG)) {
						logger.debug(MessageFormat.format("CssValue for parameter \"{0}\" and " +
							"browser \"{1}\" set to \"{2}\" for design \"{3}\". Old value was " +
							"\"{4}\".", new String[] {param.getId(), param.getBrowserDescriptor().getId(),
							newCssValue, design.getId(), oldCssValue}));
					}
					return;
				}
				if (logger.doLog(LogLevel.INFO)) {
					logger.info(MessageFormat.format("Unable to set css value for parameter \"{0}\" for " +
							"browser \"{1}\". Reference to a value parameter exists.", new String[] {
							param.getId(), param.getBrowserDescriptor().getId()}));
				}
				return;
			}
			catch (DefaultValueExistsException ex) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to set css value for parameter \"{0}\" for " +
							"browser \"{1}\": {2}", new String[] {param.getId(),
							param.getBrowserDescriptor().getId(), ex.getMessage()}));
				}
				return;
			}
			catch (ConflictWithValueParameterException ex) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to set css value for parameter \"{0}\" for " +
							"browser \"{1}\": {2}", new String[] {param.getId(),
							param.getBrowserDescriptor().getId(), ex.getMessage()}));
				}
				return;
			}
			catch (Exception ex) {
				if (logger.doLog(LogLevel.WARNING)) {
					logger.warning(MessageFormat.format("Unable to set css value for parameter \"{0}\" for " +
							"browser \"{1}\": {2}", new String[] {param.getId(),
							param.getBrowserDescriptor().getId(), ex.getMessage()}), ex);
				}
				return;
			}
		}
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(MessageFormat.format("No update needed for parameter \"{0}\" and browser " +
				"\"{1}\". Value has not changed. ({2}/{3})", new String[] {
				param.getId(), param.getBrowserDescriptor().getId(), oldCssValue, newCssValue}));
		}
	}

	/**
	 * Prepares portal image data that should be moved into the new design.
	 * Only the preparation is done by this method. The transport and the
	 * storage in the databade must be started manually after the preparation!
	 *
	 * @param fileName    Complete path and name of the image.
	 * @param imageData   Imported image data.
	 */
	protected void preparePortalImageData(String fileName, byte[] imageData) {
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(MessageFormat.format("Preparing image \"{0}\".", new String[] {fileName}));
		}
		fileName = ImagePathResolver.adustSeparator(fileName);
		// Keys in portalImageData always start with a backslash, so lookups by
		// ImagePathResolver.getImagePath must use the same form. For example "img/a.gif", after
		// separator adjustment, is stored as "\img\a.gif".
		if (!fileName.startsWith("\\")) { // ensure that  always the full path is used (e.g. for the mapping of PortalImages to the fileName)
			fileName = "\\" + fileName;
		}
		portalImageData.put(fileName, imageData);
	}

	/**
	 * Prepares ITS image data that should be moved into the new design.
	 * Only the preparation is done by this method. The transport and the
	 * storage in the databade must be started manually after the preparation!
	 *
	 * @param fileName    Complete path and name of the image.
	 * @param imageData   Imported image data.
	 */
	private void prepareITSImageData(String fileName, byte[] imageData) {
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug(MessageFormat.format("Preparing image \"{0}\".", new String[] {fileName}));
		}
		itsImageData.put(fileName, imageData);
	}

	/**
	 * Tranfers the previous imported ITS design data into the current
	 * design object.
	 */
	private void transferItsDesignValues() {
		String webgui = "webgui ";

		for (final Iterator it = itsImageData.keySet().iterator(); it.hasNext(); ) {
			String resourcePath = (String)it.next();
			String shortResourcePath = resourcePath;
			// The value -1 is never passed on, because every branch either assigns 1 or 2 or
			// skips the entry.
			short appType = -1;

			if (shortResourcePath.startsWith("\\") || shortResourcePath.startsWith("/"))
				//remove the first character
				shortResourcePath = shortResourcePath.substring(1);
			// This assumes every ITS entry name, after one optional leading slash, starts with the
			// seven characters of "webgui " including the trailing space. A shorter name throws
			// StringIndexOutOfBoundsException, which is not caught here and aborts the whole
			// import body.
			shortResourcePath = shortResourcePath.substring("webgui ".length());
			if (shortResourcePath.startsWith("wa"))
				appType = IPortalCssDeclarationItsImageParameter.APPLICATION_TYPE_WEB_APPLICATION;
			else if (shortResourcePath.startsWith("ma"))
				appType = IPortalCssDeclarationItsImageParameter.APPLICATION_TYPE_MINI_APP;
			else {
				if (logger.doLog(LogLevel.INFO))
					logger.info("Application type is not available (" + resourcePath + ").");
				// An entry with an unknown application type is skipped, and the remaining ITS
				// images are still transferred.
				continue;
			}
			IPortalCssDeclarationItsImageParameter itsImageParam =

				dataManager.createItsImageParameter(null, appType);

			// This drops the three characters of the application prefix, "wa" or "ma" plus one
			// separator. The remainder is used lower-cased as the default css value of the new ITS
			// image parameter.
			shortResourcePath = shortResourcePath.substring(3);
			String shortResourcePathLowerCase = shortResourcePath.toLowerCase();
			// The comparison only selects the log level. The lower-cased path is used in either
			// case.
			if (shortResourcePath.equals(shortResourcePathLowerCase)) {
				if (logger.doLog(LogLevel.DEBUG))
					logger.debug(new StringBuffer(128).append("Resource path contains only ")
				.append("lower case (").append(shortResourcePath).append(")."));
			} else {
				if (logger.doLog(LogLevel.INFO))
					logger.info(new StringBuffer(128).append("Resource path for ITS resource ")
				.append("does not contain only lower case, converting to lower case (")
				.append(shortResourcePath).append(")."));
			}
			itsImageParam.setDefaultCssValue(shortResourcePathLowerCase);
			byte[] imageData = (byte[])itsImageData.get(resourcePath);
			// ITS entries with empty content still create a parameter, but no resource is written
			// for them.
			if ((imageData == null) || (imageData.length == 0)) {
				continue;
			}
			if (dataManager.putImageResource(design, itsImageParam,
					new BufferedInputStream(new ByteArrayInputStream(imageData)))) {
				if (logger.doLog(LogLevel.DEBUG)) {
					logger.debug(new StringBuffer(128).append("ITS Image \"")
				.append(itsImageParam.getImageLocation()).append("\" transfered."));
				}
			}
			else {
				if (logger.doLog(LogLevel.ERROR)) {
					logger.error(new StringBuffer(128).append("ITS Image \"")
				.append(itsImageParam.getImageLocation()).append("\" could not be transfered."));
				}
			}
		}
	}

	/**
	 * Returns the DataManager for this object.
	 *
	 * @return   The DataManager stored in this object.
	 */
	protected IPortalDesignDataManager getDataManager() {
		return dataManager;
	}

	/**
	 * Writes one image into the location specified by the image parameter.
	 * The image data is utilized by the portalImageData array. If no data
	 * for the imageParameter is available nothing will be written out.
	 * In this case only a logEntry is made.
	 *
	 * @param imageLocation   Location of the image resource in the database.
	 * @param iParam          Image parameter which specifies the location.
	 * @param textDirection   Text direction the image is stored for.
	 */
	private void transferPortalImage(String imageLocation,
			IPortalCssDeclarationPortalImageParameter iParam, TextDirection textDirection) {

		byte[] imageData = getPortalImageData(imageLocation);

		// A missing image is normal, for example when no RTL variant exists. It is logged and
		// skipped without an exception.
		if ((imageData == null) || (imageData.length == 0)) {
			if (logger.doLog(LogLevel.INFO)) {
				logger.info(MessageFormat.format("No image found for image parameter \"{0}\" " +
						"for browser \"{1}\". Image was expected at location \"{2}\".", new String[] {
						iParam.getId(), iParam.getBrowserDescriptor().getId(), imageLocation}));
			}
			return;
		}

		if (dataManager.putImageResource(design, textDirection, iParam, new BufferedInputStream(new
				ByteArrayInputStream(imageData)))) {
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("Image resource for parameter \"")
			.append(iParam.getId()).append("\" has been transfered."));
			}
		}
		else {
			if (logger.doLog(LogLevel.ERROR)) {
				logger.error(new StringBuffer(128).append("Image resource for parameter \"")
			.append(iParam.getId()).append("\" could not be transfered (")
			.append(iParam.getImageLocation()).append(")."));
			}
		}
	}

	/**
	 * Writes the image resources of the parameter for both text directions.
	 * The source of the image data is the portalImageData map. If no data
	 * for a location is available a logging entry is made but no exception
	 * will be thrown.
	 *
	 * @param iParam   Image parameter that contains the definition of the
	 *                 target location in the database.
	 */
	private void transferPortalImage(IPortalCssDeclarationPortalImageParameter iParam) {

		String imageLocation = ImagePathResolver.getImagePath(iParam);

		// Without a resolvable path, neither the LTR nor the RTL image is written.
		if (imageLocation == null) {
			if (logger.doLog(LogLevel.WARNING)) {
				logger.warning(MessageFormat.format("Unable to transfer image for " +
						"parameter \"{0}\" and browser \"{1}\". No image path available.",
						new String[] {iParam.getId(), iParam.getBrowserDescriptor().getId()}));
			}
			return;
		}
		if (logger.doLog(LogLevel.DEBUG))
			logger.debug("Processing image with location \"" + imageLocation + "\".");
		transferPortalImage(imageLocation, iParam, TextDirection.LEFT_TO_RIGHT);
		// The right-to-left variant of an image is looked up under the same path prefixed with
		// "\r" (a backslash and the letter r, not a carriage return). For example "\img\a.gif"
		// becomes "\r\img\a.gif". A missing RTL image is only logged at INFO.
		imageLocation = "\\r" + imageLocation;
		transferPortalImage(imageLocation, iParam, TextDirection.RIGHT_TO_LEFT);
	}

	protected byte[] getPortalImageData(String imageLocation) {
		byte[] imageData = (byte[])portalImageData.get(imageLocation);

		// This only logs. The caller still receives null or the empty array and must check for it.
		if ((imageData == null) || (imageData.length == 0)) {
			if (logger.doLog(LogLevel.INFO)) {
				logger.info(new StringBuffer(128).append("No image data found for location \"")
			.append(imageLocation).append("\"."));
			}
		}
		return imageData;
	}

	/**
	 * Prints out the currently loaded data into the logged with the
	 * <i>Debug</i> log state.
	 */
	protected void printStatus() {
		// This returns early below DEBUG so that the maps are not iterated for nothing.
		if (!logger.doLog(LogLevel.DEBUG))
			return;
		if (logger.doLog(LogLevel.DEBUG)) {
			logger.debug("This data are currently hold by the DesignImporter.");
			logger.debug("Number of Portal-Images:    " + portalImageData.size());
			logger.debug("Number of ITS-Images:       " + itsImageData.size());
			logger.debug("Number of Browsers:         " + cssData.size());
		}
		for (Iterator it = cssData.keySet().iterator(); it.hasNext(); ) {
			IBrowserDescriptor b = (IBrowserDescriptor)it.next();
			Properties prop = (Properties)cssData.get(b);

			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("  Number of parameters for browser \"")
			.append(b.getId()).append("\": ").append(prop.size()));
			}
			for (Iterator i = prop.keySet().iterator(); i.hasNext(); ) {
				String key = (String)i.next();
				if (logger.doLog(LogLevel.DEBUG)) {
					logger.debug(new StringBuffer(128).append("    Key: \"").append(key)
				.append("\", Value: \"").append(prop.get(key)).append("\"."));
				}
			}
		}
		for (Iterator it = portalImageData.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("    Portal image: \"").append(key)
			.append("\" size: ").append(((byte[])portalImageData.get(key)).length).append(" bytes."));
			}
		}
		for (Iterator it = itsImageData.keySet().iterator(); it.hasNext(); ) {
			String key = (String)it.next();
			if (logger.doLog(LogLevel.DEBUG)) {
				logger.debug(new StringBuffer(128).append("    ITS image: \"").append(key)
			.append("\" size: ").append(((byte[])itsImageData.get(key)).length).append(" bytes."));
			}
		}
	}
}
