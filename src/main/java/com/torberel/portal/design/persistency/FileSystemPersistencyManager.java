/*
 * Stores portal design data as plain files: designs, designparts and their info files, parameter
 * and value pools, browser definitions, upgrade documents, master resources and mime resources.
 * The constructor merges the caller's Properties with a classpath default file, derives a
 * directory layout under a base directory, validates it and builds one FileAssistant per kind of
 * file; later methods use these to turn an id or fixed name into a complete path and a backup
 * path. Reads load the whole file into memory, while writes go through writeFile, usually after
 * createBackupFile, and a preview flag makes most write paths stop after their checks. Designs
 * exist in two layouts, chosen on each call by newStructure(): flat suffixed files, or one
 * directory per design holding theme and themeInfo. Most ids and paths from callers pass through
 * checkInside, which rejects any that resolve outside their base directory.
 */
package com.torberel.portal.design.persistency;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotLockDesignException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.CurrentlyNotImplementedException;
import com.torberel.portal.design.DesignInfoNotFoundException;
import com.torberel.portal.design.IPortalDesignInfo;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.ItemDoesNotExistException;
import com.torberel.portal.design.ItemIsReadonlyException;
import com.torberel.portal.design.PortalDesignException;
import com.torberel.portal.design.TextDirection;
import com.torberel.portal.design.designpart.DesignPartInfo;
import com.torberel.portal.design.designpart.Subdesignpart;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File system based persistency layer.
 */

public class FileSystemPersistencyManager extends PersistencyManager
        implements IDesignPersistencyManager, IDesignpartPersistencyManager,
                IParameterpoolPersistencyManager, IBrowserPersistencyManager,
                IImagePersistencyManager, IValuePoolPersistencyManager,
                IUpgradeDocumentPersistencyManager, ITextPersistencyManager
                {

    /**
     * Classpath resource read by the constructor; its entries only fill keys the caller's
     * Properties does not already define.
     */
    private static final String
	DEFAULT_CONFIG_FILE
    	= "/META-INF/services/FileSystemPersistencyManagerConfig.properties";

    /**
     * Default design; its existence in the data directory marks the new directory structure.
     */
    private static final String DEFAULT_DESIGN = "sap_standard"; 
    
    /**
     * Property keys looked up in the merged configuration. BASE_DIR and
     * CRAZY_STRING_HANDLING_ENABLED are fully qualified keys while the rest are short keys, but
     * all are read from the same Properties object.
     */
    interface IConfigEntries {
        String
                BASE_DIR = "com.torberel.portal.design.designdata.baseDirectory",
                DATA_DIR = "data.directory",
                MIME_DIR = "mime.directory",
                PORTAL_MIME_DIR = "portal.mime.dir",
                ITS_MIME_DIR = "its.mime.dir",
                AUTODETECT_PORTAL_DIR = "autodetect.portal.mime.dir",
                BACKUP_DIR = "backup.dir",
                CONSISTENCY_DIR = "consistency.dir",

                SUFFIX_DESIGN_FILE = "suffixDesignFile",
                SUFFIX_DESIGN_INFO_FILE = "suffixDesignInfoFile",
                SUFFIX_DESIGNPART_FILE = "suffixDesignPartFile",
                SUFFIX_DESIGNPART_INFO_FILE = "suffixDesignPartInfoFile",
                SUFFIX_PARAMETER_POOL_FILE = "suffixParameterPool",
                SUFFIX_BROWSER_DEFINITION_FILE = "suffixBrowserDefinition",
                SUFFIX_VALUE_POOL_FILE = "suffixValuePool",
                SUFFIX_UPGRADE_DOCUMENT = "suffixUpgradeDocument",
                SUFFIX_UPGRADE_DOCUMENT_50 = "suffix50UpgradeDocument",
                SUFFIX_50_IMAGES_FILE = "suffix50ImageFile",
                SUFFIX_CONSISTENCY_FILE = "suffixConsistencyFile",
                
                FILE_NAME_PARAMETER_POOL_FILE = "fileNameParameterPool",
                FILE_NAME_BROWSER_DEFINITION_FILE = "fileNameBrowserDefinition",
                FILE_NAME_VALUE_POOL_FILE = "fileNameValuePool",
                FILE_NAME_UPGRADE_DOCUMENT = "fileNameUpgradeDocument",
                FILE_NAME_UPGRADE_DOCUMENT_50 = "fileName50UpgradeDocument",
                FILE_NAME_50_IMAGES_FILE = "fileName50ImagesFile",
                
                BACKUP_FILE_APPENDIX = "backupFileAppendix",
                CREATE_BACKUP_FILES = "createBackupFiles",
                CHECK_FILES_INTEGRITY = "checkFilesIntegrity",
                
                MASTER_RESOURCE_NAMES = "MasterResourceName.basename",
                MASTER_RESOURCE_DESCRIPTIONS = "MasterResourceDescription.basename",
                
                PATH_IDENTIFIER_LEFT_TO_RIGHT = "pathIdentifierLeftToRight",
                PATH_IDENTIFIER_RIGHT_TO_LEFT = "pathIdentifierRightToLeft",
                
                CRAZY_STRING_HANDLING_ENABLED = "com.torberel.portal.design.crazyStringHandlingEnabled";

            }

    /**
     * Raw BACKUP_DIR value, defaulting to "."; the literal "." puts backups directly in dataDir,
     * any other value names a subdirectory of dataDir.
     */
    final private String backupDirName;
    /**
     * Fixed file names and suffixes read from the configuration; each is handed to a
     * FileAssistant, and the fixed names are also passed back to getCompleteFileName when the
     * matching file is read or written.
     */
    final private String
            backupFileAppendix,
            fileNameParameterPoolFile,
            fileNameValuePoolFile,
            fileNameBrowserDefinitionFile,
            fileNameUpgradDocument,
            fileNameUpgradeDocument50,
            fileName50ImageFile,
            suffixParameterPoolFile,
            suffixValuePoolFile,
            suffixBrowserDefinitionFile,
            suffixDesign,
            suffixDesignInfo,
            suffixDesignPart,
            suffixDesignPartInfo,
            suffixUpgradeDocument,
            suffixUpgradeDocument50,
            suffix50ImageFile,
            masterResourceNames,
            masterResourceDescriptions,
            pathIdentifierLeftToRight,
            pathIdentifierRightToLeft;
    
    /**
     * True only when the property text is "true" ignoring case; with no default, a missing key
     * yields false. The value is only exposed through isCrazyStringHandlingEnabled.
     */
    final private boolean 
    		crazyStringHandlingEnabled;
    
    /**
     * One FileAssistant per kind of file. All share dataDir as root and backupDirectory for
     * backups and differ in fixed name and suffix; the design and designpart assistants get no
     * fixed name and are given an id on each call instead.
     */
    final private FileAssistant
            parameterPoolFileAssistant,
            valuePoolFileAssistant,
            browserDefinitionFileAssistant,
            designPartFileAssistant,
            designFileAssistant,
            designInfoFileAssistant,
            designPartInfoFileAssistant,
            upgradDocumentFileAssistant,
            upgradeDocumentFileAssistant50,
            imageFileAssistant50;

    /**
     * Layout: dataDir and mimeDir lie under baseDir, portalMimeDir and itsMimeDir lie under
     * mimeDir, and backupDirectory is either dataDir itself or a directory inside it.
     */
    private final File
            baseDir,
            dataDir,
            mimeDir,
            portalMimeDir,
            itsMimeDir,
            backupDirectory;

    /**
     * Both default to true when the key is absent; checkFilesIntegrity is only reported by
     * toString.
     */
    final private boolean createBackupFiles, checkFilesIntegrity;

    /**
     * Create persistency manager using default configuration.
     *
     * @throws PersistencyManagerException
     */
    public FileSystemPersistencyManager() throws PersistencyManagerException {

        // An empty Properties means every setting comes from the default config file.
        this(new Properties());
    }
    /**
     * Create persistency manager using the given configuration, completed by the default configuration.
     *
     */
    public FileSystemPersistencyManager(Properties configuration)
            throws PersistencyManagerException {

        // The caller's Properties object is handed to the superclass and then filled in place with
        // default entries below, so the caller's object holds the merged configuration afterwards.
        super(configuration);

        logger.info("Creating FileSystemPersistencyManager with default configFile: "
                + DEFAULT_CONFIG_FILE);

        // Everything runs inside one try, so each check failure below, including the
        // PersistencyManagerExceptions thrown on purpose, reaches the caller rewrapped with the
        // "Exception caught during initialization" prefix by the catch at the end.
        try {

            Properties defaultConfiguration = new Properties();
            // If the resource is missing, getResourceAsStream yields null and load fails on the
            // first read; that IOException is rewrapped by the catch at the end.
            defaultConfiguration.load(
                     new BufferedInputStream(
                            getClass().getResourceAsStream(DEFAULT_CONFIG_FILE)));
            // Copies a default only where the caller has no value, so caller settings win; for
            // example a caller DATA_DIR of "mydata" stays even when the default file says "data".
            for (Enumeration defaultPropertyNames = defaultConfiguration.propertyNames();
                    defaultPropertyNames.hasMoreElements();) {

                final String defaultPropertyName = (String) defaultPropertyNames.nextElement();
                if (configuration.getProperty(defaultPropertyName) == null) {

                    configuration.setProperty(
                            defaultPropertyName,
                            defaultConfiguration.getProperty(defaultPropertyName));
                }
            }
            // Possible only when neither the caller nor the default file supplied a single key.
            if (configuration.isEmpty()) {

                logger.fatalError("Config file is empty. Unable to set up FileSystemPersistencyManager");
                throw new PersistencyManagerException(
                        "No configuration available for persistencyManager.");
            }

            // BASE_DIR may be written with either slash; adjustFileSeparator turns both into the
            // platform separator. A missing BASE_DIR passes null to new File, whose
            // NullPointerException is rewrapped by the outer catch.
            baseDir = new File(adjustFileSeparator(configuration.getProperty(IConfigEntries.BASE_DIR)));
            // DATA_DIR and MIME_DIR are resolved relative to baseDir; whether they exist is
            // checked further down.
            dataDir = new File(baseDir, configuration.getProperty(IConfigEntries.DATA_DIR));
            mimeDir = new File(baseDir, configuration.getProperty(IConfigEntries.MIME_DIR));


            // With autodetection the portal mime directory is not configured but taken as the one
            // entry of mimeDir that is not named like ITS_MIME_DIR.
            if (Boolean.valueOf(configuration.getProperty(IConfigEntries.AUTODETECT_PORTAL_DIR)).booleanValue()) {

                if (!mimeDir.exists()) {

                    throw new PersistencyManagerException(
                            "Mime Dir \""
                                    + mimeDir
                                    + "\" does not exist.");
                } else if (!mimeDir.isDirectory()) {

                    throw new PersistencyManagerException(
                            "Mime Dir \""
                                    + mimeDir
                                    + "\" is not a directory.");
                } else {

                    // The filter drops only the entry whose name equals ITS_MIME_DIR ignoring
                    // case; plain files are counted too.
                    final File
                            mimeDirChildren[] = mimeDir.listFiles(
                                    new FilenameFilter() {

                                        public boolean accept(File dir, String name) {

                                            return !name.equalsIgnoreCase(
                                                    configuration.getProperty(IConfigEntries.ITS_MIME_DIR));
                                        }
                                    });

                    // Exactly one entry must remain. Example: mimeDir holding "its" and "portal"
                    // with ITS_MIME_DIR "its" leaves one entry, "portal"; an extra stray file
                    // makes the count 2 and construction fails.
                    if (mimeDirChildren.length != 1) {

                        throw new PersistencyManagerException(
                                "Invalid number of mime dir children ("
                                        + mimeDirChildren.length
                                        + "). Mime dir was \""
                                        + mimeDir
                                        + "\"");
                    }

                    // Built from the detected entry's name; the existence-and-directory check for
                    // it follows in the initial check block.
                    portalMimeDir = new File(
                            mimeDir,
                            mimeDirChildren[0].getName());
                }

                if (logger.doLog(LogLevel.INFO)) {

                    logger.info(
                            "Portal mime dir autodetected: \""
                                    + portalMimeDir
                                    + "\".");
                }
            } else {

                // PORTAL_MIME_DIR is resolved below mimeDir; a missing key gives new File a null
                // child name, and that NullPointerException is rewrapped by the outer catch.
                portalMimeDir = new File(
                        mimeDir,
                        configuration.getProperty(IConfigEntries.PORTAL_MIME_DIR));


                if (logger.doLog(LogLevel.INFO)) {

                    logger.info(
                            "Portal mime dir got from config file: \""
                                    + portalMimeDir
                                    + "\".");
                }
            }

            // A "designs" level is always appended, e.g. ITS_MIME_DIR "its" gives
            // mimeDir/its/designs; this directory is never checked for existence here.
            itsMimeDir = new File(
                    mimeDir,
                    configuration.getProperty(IConfigEntries.ITS_MIME_DIR) + File.separator + "designs");

            // The "." default is matched literally further down, so "./" would instead be treated
            // as a subdirectory name.
            backupDirName = configuration.getProperty(
                    IConfigEntries.BACKUP_DIR,
                    ".");

            // Any of these may still be null here; the check block below rejects null or empty
            // values for the names and suffixes it tests.
            fileNameParameterPoolFile = configuration.getProperty(IConfigEntries.FILE_NAME_PARAMETER_POOL_FILE);
            fileNameValuePoolFile = configuration.getProperty(IConfigEntries.FILE_NAME_VALUE_POOL_FILE);
            fileNameBrowserDefinitionFile = configuration.getProperty(IConfigEntries.FILE_NAME_BROWSER_DEFINITION_FILE);
            fileNameUpgradDocument = configuration.getProperty(IConfigEntries.FILE_NAME_UPGRADE_DOCUMENT);
            fileNameUpgradeDocument50 = configuration.getProperty(IConfigEntries.FILE_NAME_UPGRADE_DOCUMENT_50);
            fileName50ImageFile = configuration.getProperty(IConfigEntries.FILE_NAME_50_IMAGES_FILE);

            suffixParameterPoolFile = configuration.getProperty(IConfigEntries.SUFFIX_PARAMETER_POOL_FILE);
            suffixValuePoolFile = configuration.getProperty(IConfigEntries.SUFFIX_VALUE_POOL_FILE);
            suffixBrowserDefinitionFile = configuration.getProperty(IConfigEntries.SUFFIX_BROWSER_DEFINITION_FILE);
            suffixDesign = configuration.getProperty(IConfigEntries.SUFFIX_DESIGN_FILE);
            suffixDesignInfo = configuration.getProperty(IConfigEntries.SUFFIX_DESIGN_INFO_FILE);
            suffixDesignPart = configuration.getProperty(IConfigEntries.SUFFIX_DESIGNPART_FILE);
            suffixDesignPartInfo = configuration.getProperty(IConfigEntries.SUFFIX_DESIGNPART_INFO_FILE);
            suffixUpgradeDocument = configuration.getProperty(IConfigEntries.SUFFIX_UPGRADE_DOCUMENT);
            suffixUpgradeDocument50 = configuration.getProperty(IConfigEntries.SUFFIX_UPGRADE_DOCUMENT_50);
            suffix50ImageFile = configuration.getProperty(IConfigEntries.SUFFIX_50_IMAGES_FILE);

            // Backup naming appendix shared by all FileAssistants, "bak" unless configured.
            backupFileAppendix = configuration.getProperty(IConfigEntries.BACKUP_FILE_APPENDIX, "bak");

            // Both default to the empty string rather than null, so the comparisons at the end of
            // the check block never see null.
            pathIdentifierLeftToRight = configuration.getProperty(IConfigEntries.PATH_IDENTIFIER_LEFT_TO_RIGHT, "");
            pathIdentifierRightToLeft = configuration.getProperty(IConfigEntries.PATH_IDENTIFIER_RIGHT_TO_LEFT, "");			
            
			masterResourceNames = configuration.getProperty(IConfigEntries.MASTER_RESOURCE_NAMES);
			masterResourceDescriptions = configuration.getProperty(IConfigEntries.MASTER_RESOURCE_DESCRIPTIONS);

			// Boolean.valueOf yields true only for "true" ignoring case; with the "true" default,
			// backups are on unless explicitly disabled.
			createBackupFiles = Boolean.valueOf(
                    configuration.getProperty(
                    IConfigEntries.CREATE_BACKUP_FILES,
                    "true")).booleanValue();

            checkFilesIntegrity = Boolean.valueOf(
                    configuration.getProperty(
                    IConfigEntries.CHECK_FILES_INTEGRITY,
                    "true")).booleanValue();

            this.crazyStringHandlingEnabled = Boolean.valueOf(
            		configuration.getProperty(IConfigEntries.CRAZY_STRING_HANDLING_ENABLED))
            		.booleanValue();
            
            // Chooses the backup location from the raw setting: "." reuses dataDir, anything else
            // becomes dataDir/<name>.
            if (backupDirName.equals(".")) {

                backupDirectory = dataDir;
            } else {

                backupDirectory = new File(
                        dataDir,
                        backupDirName);
            }

            // toString lists every resolved path and setting, which helps when the directories
            // below fail their checks.
            if (LogManager.getLogLevel() == LogLevel.DEBUG) {

                logger.debug("///////////////////////////////////////////////////");
                logger.debug("DebugInformation from FileSystemPersistencyManager:");
                logger.debug(toString());
                logger.debug("///////////////////////////////////////////////////");
            }

            //------------------------------------------------------------- 
            // Start initial check  
            //------------------------------------------------------------- 

            // data dir
            if (!dataDir.exists()
                    || !dataDir.isDirectory()) {

                // Nothing here creates dataDir; it must already exist as a directory before the
                // manager can be built.
                throw new PersistencyManagerException(
                        "Invalid data dir: \""
                                + dataDir
                                + "\". (Does not exists or is not a direcory).");
            }

            // mime dir
            if (!mimeDir.exists()
                    || !mimeDir.isDirectory()) {

                throw new PersistencyManagerException(
                        "Invalid mime base dir. \""
                                + mimeDir
                                + "\" (Does not exists or is not a direcory).");
            }

            // portal mime dir
            if (!portalMimeDir.exists()
                    || !portalMimeDir.isDirectory()) {

                throw new PersistencyManagerException(
                        "Invalid portal mime dir. \""
                                + portalMimeDir
                                + "\" (Does not exists or is not a direcory).");
            }


            // Each required name and suffix must be non-null and non-empty; a failure is logged as
            // fatal and then rewrapped by the outer catch like every other check.
            if (suffixDesign == null
                    || suffixDesign.length() == 0) {

                logger.fatalError("No design suffix has been set. Unable to get design files.");
                throw new PersistencyManagerException("No design suffix has been set.");
            }
            // DesignInfo Suffix
            if (suffixDesignInfo == null
                    || suffixDesignInfo.length() == 0) {

                logger.fatalError("No designInfo suffix has been set. Unable to get designInfo files.");
                throw new PersistencyManagerException("No designInfo suffix has been set.");
            }
            // ParameterPool suffix
            if (suffixParameterPoolFile == null
                    || suffixParameterPoolFile.length() == 0) {

                logger.fatalError("No parameterPoolFile suffix has been set. Unable to get parameterPoolFile");
                throw new PersistencyManagerException("No parameterPoolFileSuffix has been set.");
            }


            // ValuePool suffix
            if (suffixValuePoolFile == null
                    || suffixValuePoolFile.length() == 0) {

                logger.fatalError("No valuePoolFile suffix has been set. Unable to get valuPoolFile.");
                throw new PersistencyManagerException("No valuePoolFileSuffix has been set.");
            }

            // ParameterPoolFilename
            if (fileNameParameterPoolFile == null
                    || fileNameParameterPoolFile.length() == 0) {

                logger.fatalError("No parameterPoolFileName has been set. Unable to get parameterPoolFile.");
                throw new PersistencyManagerException("No fileNameParameterPoolFile has been set.");
            }

            // ValuePool Filename
            if (fileNameValuePoolFile == null
                    || fileNameValuePoolFile.length() == 0) {

                logger.fatalError("No valuePoolFileName has been set. Unable to get valuePoolFile.");
                throw new PersistencyManagerException("No fileNameValuePool has been set.");
            }

            // upgradeDocument Filename
            if (fileNameUpgradDocument == null
                    || fileNameUpgradDocument.length() == 0) {

                logger.fatalError("No upgradeDocumentFileName has been set. Unable to get upgrade document.");
                throw new PersistencyManagerException("No upgradeDocumentFileName has been set.");
            }

            // upgradeDocument50 Filename
            if (fileNameUpgradeDocument50 == null
                    || fileNameUpgradeDocument50.length() == 0) {

                logger.fatalError("No upgradeDocumentFileName50 has been set. Unable to get 50 upgrade document.");
                throw new PersistencyManagerException("No upgradeDocument50FileName has been set.");
            }


            // 50Image Filename
            if (fileName50ImageFile == null
                    || fileName50ImageFile.length() == 0) {

                logger.fatalError("No fileName50ImageFile has been set. Unable to get 50 image file.");
                throw new PersistencyManagerException("No fileName50ImageFileName has been set.");
            }

            // designPart suffix
            if (suffixDesignPart == null
                    || suffixDesignPart.length() == 0) {

                logger.fatalError("No designPartFileSuffix has been set. Unable to get DesignPartFiles.");
                throw new PersistencyManagerException("No designPartSuffix has been set.");
            }

            // designPartInfo suffix
            if (suffixDesignPartInfo == null
                    || suffixDesignPartInfo.length() == 0) {

                logger.fatalError("No designpartInfoFileSuffix has been set. Unable to get designpartinfo files.");
                throw new PersistencyManagerException("No designPartInfoSuffix has been set.");
            }

            // Upgrade Document Suffix
            if (suffixUpgradeDocument == null
                    || suffixUpgradeDocument.length() == 0) {

                logger.fatalError("No upgradeDocumentSuffix has been set. Unable to get upgrade document.");
                throw new PersistencyManagerException("No upgradeDocumentSuffix has been set.");
            }

            // Upgrade Document Suffix50
            if (suffixUpgradeDocument50 == null
                    || suffixUpgradeDocument50.length() == 0) {

                logger.fatalError("No upgradeDocument50Suffix has been set. Unable to get 50 upgrade document.");
                throw new PersistencyManagerException("No 50 upgradeDocument suffix has been set.");
            }

            // Image 50 Suffix
            if (suffix50ImageFile == null
                    || suffix50ImageFile.length() == 0) {

                logger.fatalError("No 50ImageFileSuffix has been set. Unable to get 50 image file.");
                throw new PersistencyManagerException("No 50 image file suffix has been set.");
            }
            
			// The master resource base names are file names resolved relative to dataDir by the
			// master resource getters and setters.
			if (masterResourceNames == null || masterResourceNames.length() == 0) {
				logger.fatalError("No base name for master resource name could be found.");
				throw new PersistencyManagerException("No base name for master resource name could be found.");
			}
			if (masterResourceDescriptions == null || masterResourceNames.length() == 0) {
				logger.fatalError("No base name for master resource description could be found.");
				throw new PersistencyManagerException("No base name for master resource description could be found.");
			}

            // Backupdirectory
            if (createBackupFiles
                    && (backupDirName == null || backupDirName.length() == 0)) {


                logger.fatalError("No backup dirctory has been set. Unable to save backups");
                throw new PersistencyManagerException("No backup dirctory has been set. Unable to save backups");
            }
            
            // One of the two identifiers may be empty, but not both.
            if (pathIdentifierLeftToRight.length() == 0 && pathIdentifierRightToLeft.length() == 0) {
            	throw new PersistencyManagerException("PathIdentifier LTR and RTL are both empty string.");
            }
            
            // Compared in lower case, so "ltr" and "LTR" count as equal and are rejected; two
            // empty strings never reach this line.
            if (pathIdentifierLeftToRight.toLowerCase().equals(pathIdentifierRightToLeft.toLowerCase())) {
            	throw new PersistencyManagerException(
            			"PathIdentifiers LTR and RLT are equal ignoring case (" + 
						pathIdentifierLeftToRight + "/" + pathIdentifierRightToLeft + ")");
            }
            
            //------------------------------------------------------------
            // End initial check
            //------------------------------------------------------------


            if (getReadonly()) {

                logger.info("FileSystemPersistencyManager is running in readonly mode.");
            } else {

                logger.info("FileSystemPersistencyManager is running in read/write mode.");
            }

            //------------------------------------------------------------
            // General Assistants
            //------------------------------------------------------------

            parameterPoolFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileNameParameterPoolFile,
                    suffixParameterPoolFile,
                    backupFileAppendix);

            // Each assistant pairs dataDir and backupDirectory with a fixed name and suffix;
            // callers later pass that same fixed name to getCompleteFileName.
            browserDefinitionFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileNameBrowserDefinitionFile,
                    suffixBrowserDefinitionFile,
                    backupFileAppendix);

            valuePoolFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileNameValuePoolFile,
                    suffixValuePoolFile,
                    backupFileAppendix);

            // The design, design info, designpart and designpart info assistants get null as fixed
            // name; their callers pass a design or designpart id to getCompleteFileName instead.
            designPartFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    null,
                    suffixDesignPart,
                    backupFileAppendix);

            designFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    null,
                    suffixDesign,
                    backupFileAppendix);

            designInfoFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    null,
                    suffixDesignInfo,
                    backupFileAppendix);

            designPartInfoFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    null,
                    suffixDesignPartInfo,
                    backupFileAppendix);

            upgradDocumentFileAssistant = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileNameUpgradDocument,
                    suffixUpgradeDocument,
                    backupFileAppendix);
            upgradeDocumentFileAssistant50 = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileNameUpgradeDocument50,
                    suffixUpgradeDocument50,
                    backupFileAppendix);

            imageFileAssistant50 = new FileAssistant(
                    dataDir,
                    backupDirectory,
                    fileName50ImageFile,
                    suffix50ImageFile,
                    backupFileAppendix);

            // create backup directory if not exists
            if (createBackupFiles) {

                // Only checked when backups are enabled; a plain file at the backup path is
                // rejected rather than replaced.
                if (backupDirectory.exists()) {

                    if (backupDirectory.isFile()) {

                        throw new PersistencyManagerException(
                                new StringBuffer(128).append("backupdirectory \"").append(
                                backupDirectory.getAbsolutePath())
                                .append("\" is a file, not a directory.").toString());
                    }
                } else if (!backupDirectory.mkdir()) {

                    // mkdir creates a single level, which suffices because dataDir, the parent,
                    // was verified above.
                    throw new PersistencyManagerException(
                            new StringBuffer(128).append("Cannot create backup directory \"").append(
                            backupDirectory.getAbsolutePath()).append("\".").toString());
                }

                // Backups are written into this directory later, so an unwritable directory fails
                // construction instead of failing on the first save.
                if (!backupDirectory.canWrite()) {

                    throw new PersistencyManagerException("Cannot write into backup dir.");
                }
            }

            logger.info("FileSystemPersistencyManager has been created.");
        } catch (Exception ex) {

            // The caught exception is logged and kept as cause, so the first failing check stays
            // visible in the stack trace.
            logger.fatalError(
                    "Exception caught during initialization of FileSystemPersistencyManager: "
                    + ex.getMessage(),
                    ex);
            throw new PersistencyManagerException(
                    "Exception caught during initialization: " + ex.getMessage(),
                    ex);
        }
    }
    
    /**
     * Returns the portal mime directory; getAllMimeResources and the ITS decisions test its name
     * against "portal".
     */
    public File getPreferredServerTypeBaseDir() {
        return portalMimeDir;
    }
    
    public boolean isCrazyStringHandlingEnabled() {
    	return this.crazyStringHandlingEnabled;
    }

    /**
     * Reads the whole file into memory through getFileData; a missing file becomes
     * PersistencyManagerException, and an empty file yields null rather than an empty stream.
     */
    public InputStream getParameterPool() {

        logger.debug("Request for parameterPool received.");
        try {

            return getFileData(new File(parameterPoolFileAssistant.getCompleteFileName(fileNameParameterPoolFile)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    "ParameterPool not found: " + ex.getMessage());
        }
    }

    /**
     * Rejects a null info object, then delegates by id to the package-private lookup.
     */
    public InputStream getDesign(IPortalDesignInfo designInfo) {

        if (designInfo == null) {

            throw new IllegalArgumentException("designInfo must not be null.");
        }

        return getDesign(designInfo.getId());
    }

    /**
     * checkDataPath rejects ids that resolve outside dataDir, such as "../x". The flat suffixed
     * design file is tried first; only if it is missing is the newer layout's dataDir-relative
     * <id>/theme file tried, and only when both are missing does the lookup fail.
     */
    InputStream getDesign(String designId) {

        checkDataPath(designId);
        InputStream result = null;
        try {
            try {
            result = getFileData(new File(designFileAssistant.getCompleteFileName(designId)));
        }
        catch (FileNotFoundException ex) {
            // The fallback path is built from the design info assistant's root directory plus the
            // id as a subdirectory and THEME_FILE_NAME.
            result = getFileData(new File(new File(designInfoFileAssistant.getRootDirectory(), designId), THEME_FILE_NAME));
        }
        	
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("design \"").append(designId).append(
                    "\" not found: ").append(ex.getMessage()).toString());
        }
        return result;
    }

    /**
     * Same two-step lookup as getDesign, but with the suffixed info file and <id>/themeInfo, and a
     * failure is reported as DesignInfoNotFoundException so callers can tell a missing design
     * apart from other errors.
     */
    public InputStream getDesignInfo(String designId) {

        checkDataPath(designId);
    	InputStream result = null;
        try {
        	try {
        			result = getFileData(new File(designInfoFileAssistant.getCompleteFileName(designId)));
        		
        	}
        	catch (FileNotFoundException ex) {
                result = getFileData(new File(new File(designInfoFileAssistant.getRootDirectory(), designId), THEME_INFO_FILE_NAME));
            }
        } catch (FileNotFoundException ex) {

            throw new DesignInfoNotFoundException(
                    new StringBuffer().append("designInfo \"").append(designId).append("\" not found: ").append(
                    ex.getMessage()).toString());
        }
        return result;
    }

    public InputStream getDesignPart(IPortalDesignPartInfo designPartInfo) {

        if (designPartInfo == null) {

            throw new IllegalArgumentException("DesignPartInfo must not be null.");
        }

        return getDesignPart(designPartInfo.getId());
    }

    /**
     * Null or empty ids are rejected before the path check; unlike designs, designparts have no
     * theme-directory fallback.
     */
    InputStream getDesignPart(String designPartId) {

        if (designPartId == null
                || designPartId.length() == 0) {

            throw new IllegalArgumentException(
                    new StringBuffer().append("Invalid designpartId: \"").append(
                    designPartId).append("\".").toString());
        }

        checkDataPath(designPartId);

        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug(
                    new StringBuffer(128).append("Request for designPart \"").append(
                    designPartId).append("\"."));
        }

        try {

            return getFileData(new File(designPartFileAssistant.getCompleteFileName(designPartId)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("designpart \"").append(designPartId).append(
                    "\" not found: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * No null check here; checkDataPath skips null ids, so a null id goes straight to the
     * assistant's getCompleteFileName.
     */
    public InputStream getDesignPartInfo(String designPartId) {

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("Request for designpart info file \"").append(
                    designPartId).append("\" received."));
        }

        checkDataPath(designPartId);

        try {

            return getFileData(new File(designPartInfoFileAssistant.getCompleteFileName(designPartId)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("designPartInfo \"").append(designPartId).append(
                    "\" not found: ").append(ex.getMessage()).toString());
        }
    }

    /**
     * The browser definition file is addressed by its fixed configured name; a missing file
     * becomes PersistencyManagerException.
     */
    public InputStream getBrowserDescriptorHandler() {

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug("Request for browser data.");
        }
        try {
            return getFileData(new File(browserDefinitionFileAssistant.getCompleteFileName(fileNameBrowserDefinitionFile)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("browserDescriptor not found: ").append(
                    ex.getMessage()).toString());
        }
    }


    /**
     * Order: readonly check, null check, backup of the current document, then overwrite. The
     * backup is taken before writing so the previous content survives in the backup file; both
     * helpers return early in preview.
     */
    public void updateUpgradeDocument60(InputStream is, boolean preview) throws CannotPersistItemException {

        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug("Request for updating upgradeDocument has been received.");
        }

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    "Unable to update upgradeDocument. FileSystemPersistencyManager has been set to readonly.",
                    preview);
        }

        if (is == null) {

            throw new IllegalArgumentException("is must not be null.");
        }


        String upgradeDocumentFileName = upgradDocumentFileAssistant.getCompleteFileName(fileNameUpgradDocument);
        createBackupFile(
                fileNameUpgradDocument,
                upgradDocumentFileAssistant,
                preview);
        writeFile(new File(upgradeDocumentFileName), is, preview);
    }

    /**
     * Reads the upgrade document addressed by the "50" name and suffix, fully into memory; empty
     * yields null.
     */
    public InputStream getUpgradeDocument50() {

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug("Request for 50 upgrade document received.");
        }

        try {
            return getFileData(new File(upgradeDocumentFileAssistant50.getCompleteFileName(fileNameUpgradeDocument50)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("Cannot get 50 upgrade document due to: ").append(
                    ex.getMessage()).toString());
        }
    }

    /**
     * Reads the upgrade document that updateUpgradeDocument60 writes, via the same assistant and
     * name.
     */
    public InputStream getUpgradeDocument60() {

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug("Request for upgrade document received.");
        }

        try {
            return getFileData(new File(upgradDocumentFileAssistant.getCompleteFileName(fileNameUpgradDocument)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("Cannot get upgrade document due to: ").append(
                    ex.getMessage()).toString());
        }
    }

    /**
     * Reads the image file addressed by the "50" image name and suffix; missing becomes
     * PersistencyManagerException.
     */
    public InputStream get50Images() {

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug("Request for 50ImageFile received.");
        }

        try {
            return getFileData(new File(imageFileAssistant50.getCompleteFileName(fileName50ImageFile)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("Cannot get 50ImagesFile due to: ").append(
                    ex.getMessage()).toString());
        }
    }

	/**
	 * Returns an array with the Id's of all known designs. The Id is the directory name where the files are located.
	 * If the designfile name should not match the directory name an exception
	 * is risen an nothing is returned.
	 */
    public String[] getAvailableDesigns() throws PersistencyManagerException {

        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug("Request for available designs received.");
        }

        // The layout is decided again on every call by checking for the DEFAULT_DESIGN directory
        // inside dataDir, so creating that directory switches the listing to theme directories.
        if (newStructure()) {
            /**
             * Inner class for resolving theme directories.
             */
            class ThemeResolver {  
                /** Suffix of the theme file. */
                private final String SUFFIX_THEME_FILE = "theme";
                /** Suffix of the themeInfo file. */
                private final String SUFFIX_THEME_INFO_FILE = "themeInfo";
                /** 
			     * The filter for finding file with the following suffixes:
				 * <ul>
			     * <li><code>theme</code>
			     * <li><code>themeInfo</code>
				 * </ul>
				 */
				private final java.io.FileFilter filter =
					new java.io.FileFilter() {
					// Matches whole names "theme" and "themeInfo", not suffixes, and matches
					// directories with those names as well as files.
					public boolean accept(File f) {
					return f.getName().equals(SUFFIX_THEME_FILE)
						|| f.getName().equals(SUFFIX_THEME_INFO_FILE);
					}
				};
                /**
				 * Checks if directories directly below <code>root</code> or one level deeper are
				 * theme directories and adds the names of the themes to the result set.
				 * Top level directory names not denoting UI theme directories are skipped.
				 * @param root root directory to begin from
				 * @return Set of theme id's
				 */
				Set resolve(File root) {
					// Scans two levels. Example: dataDir/a holding theme and themeInfo yields "a",
					// dataDir/g/b holding both yields "g/b"; a theme directory three levels down
					// is not found.
					Set result = new HashSet();
					File[] files = root.listFiles();
					int i = files.length;
					// Iteration order does not matter because results go into a set.
					while (--i >= 0) {
						String name = files[i].getName();
						if (isThemeDir(files[i])) {
							result.add(name);
						} else if (files[i].isDirectory()) {
							// look one level deeper
							File[] children = files[i].listFiles(new java.io.FileFilter() {
								public boolean accept(File f) {
									return f.isDirectory();
								}
							});
							int j = children.length;
							while (--j >= 0) {
								if (isThemeDir(children[j])) {
									result.add(name + "/" + children[j].getName());
								}
							}
						}
					}
					return Collections.unmodifiableSet(result);
				}
				
				/**
				 * Checks if <code>f</code> is a directory containing
				 * files with these suffixes:
				 * <ul>
				 * <li><code>theme</code>
				 * <li><code>themeInfo</code>
			     * </ul> 
				 * @param f the object to examine
				 * @return <code>true</code> if <code>f</code>
				 * 			satisfies above criterias
				 * @see #filter
				 * 
				 */
				private boolean isThemeDir(File f) {
					// The filter can match at most the two fixed names, so a count of 2 means both
					// theme and themeInfo are present in f.
					return !f.isFile() && f.listFiles(filter).length == 2;
				}
            }
            
			Set themeIds = new ThemeResolver().resolve(dataDir);

			// Set order is unspecified, so callers get theme ids in no particular order.
			return (String[]) themeIds.toArray(new String[0]);
        }
        else {
	        // ExtendedFileFilter accepts every top-level directory plus suffixed top-level files;
	        // FileFilter is applied inside those directories and accepts only suffixed files.
	        ExtendedFileFilter designExFileFilter = new ExtendedFileFilter(this.suffixDesign);
			ExtendedFileFilter designInfoExFileFilter = new ExtendedFileFilter(this.suffixDesignInfo);
			FileFilter designFileFilter = new FileFilter(this.suffixDesign);
			FileFilter designInfoFileFilter = new FileFilter(this.suffixDesignInfo);
			
			// Both lists are sorted so that the design file and its info file land at the same
			// index; the TreeSet in sortStringArray also drops duplicates.
			String[] availableDesignFiles = sortStringArray(getAvailableFiles(designExFileFilter, designFileFilter));
			String[] availableDesignInfoFiles = sortStringArray(getAvailableFiles(designInfoExFileFilter, designInfoFileFilter));
			// Pairing rule: counts must match and each index must carry the same name. Example:
			// "x" plus the design suffix and "x" plus the info suffix both reduce to "x" and pass;
			// a design file without its info file fails the count check.
			if (availableDesignFiles.length != availableDesignInfoFiles.length) {
	            throw new PersistencyManagerException(
						"The number of designFiles doesn't match the number of designInfoFiles.");
			}
	        else {
	        	// Check 
	        	int length = availableDesignFiles.length;
	        	for (int i = 0; i < length; i++) {
	        		if (!availableDesignFiles[i].equals(availableDesignInfoFiles[i])) {
	            		throw new PersistencyManagerException(
		        					new StringBuffer().append("Name mismatch between designFile \"").append(
		                            availableDesignFiles[i]).append("\" and designInfoFile \"").append(
		                            availableDesignInfoFiles[i]).append("\".").toString());
	        		}
	        	}
	            // The info names equal the design names at this point, so either array is the same
	            // list.
	            return availableDesignInfoFiles;
	        }
        }
    }

    /**
     * Old-layout only: designparts are listed by their suffixed files and paired with their info
     * files exactly as getAvailableDesigns does.
     */
    public String[] getAvailableDesignParts() {

        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug("Request for available designParts received.");
        }
        ExtendedFileFilter designPartExFileFilter = new ExtendedFileFilter(suffixDesignPart);
		ExtendedFileFilter designPartInfoExFileFilter = new ExtendedFileFilter(suffixDesignPartInfo);
		FileFilter designPartFileFilter = new FileFilter(suffixDesignPart);
		FileFilter designPartInfoFileFilter = new FileFilter(suffixDesignPartInfo);
		
		// Sort these arrays in order to get matching sort orders
		String[] availableDesignpartFiles = sortStringArray(getAvailableFiles(designPartExFileFilter, designPartFileFilter));
		String[] availableDesignpartInfoFiles = sortStringArray(getAvailableFiles(designPartInfoExFileFilter, designPartInfoFileFilter));
		
		
                
        if (availableDesignpartFiles.length != availableDesignpartInfoFiles.length) {
            throw new PersistencyManagerException(
					"The number of designpartFiles doesn't match the number of designpartInfoFiles.");
		}
        else {
        	// Check 
        	int length = availableDesignpartFiles.length;
        	for (int i = 0; i < length; i++) {
        		if (!availableDesignpartFiles[i].equals(availableDesignpartInfoFiles[i])) {
            		throw new PersistencyManagerException(
	        					new StringBuffer().append("Name mismatch between designPartFile \"").append(
	                            availableDesignpartFiles[i]).append("\" and designpartInfoFile \"").append(
	                            availableDesignpartInfoFiles[i]).append("\".").toString());
        		}
        	}
            return availableDesignpartFiles;
        }
    }

    /**
     * The readonly check comes before the null check, so a readonly manager rejects even a null
     * stream with CannotPersistItemException.
     */
    public void updateParameterPool(InputStream is, boolean preview) throws CannotPersistItemException {
        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug("Request for updating parameter pool has been received.");
        }

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    "Unable to update parameter pool. FileSystemPersistencyManager has been set to readonly.",
                    "[PARAMETERPOOL]",
                    "parameterPool",
                    preview);
        }

        if (is == null) {

            throw new IllegalArgumentException("ParameterPool input stream must not be null.");
        }


        File parameterPoolFile = new File(parameterPoolFileAssistant.getCompleteFileName(fileNameParameterPoolFile));
        try {

            // The current file is copied to its backup before writeFile overwrites it.
            createBackupFile(
                    fileNameParameterPoolFile,
                    parameterPoolFileAssistant,
                    preview);
            writeFile(parameterPoolFile, is, preview);
        } catch (CannotPersistItemException ex) {

            // Failures from either helper are tagged with the pool's id and type before
            // rethrowing, so callers can tell which item failed.
            ex.setCorrespondingObjectId("parameterPool");
            ex.setCorrespondingObjectType("[PARAMETERPOOL]");
            throw ex;
        }
    }

    /**
     * Same backup-then-overwrite sequence as the parameter pool, without tagging the exception.
     */
    public void updateBrowserDescriptorHandler(InputStream is, boolean preview)
                    throws CannotPersistItemException {

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    "Unable to update BrowserDescriptorFile. FileSystemPersistencyManager has been set to readonly.",
                    preview);
        }

        if (is == null) {

            throw new IllegalArgumentException("BrowserDescriptor input stream must not be null.");
        }

        String browserDataFileName = browserDefinitionFileAssistant.getCompleteFileName(fileNameBrowserDefinitionFile);
        createBackupFile(
                fileNameBrowserDefinitionFile,
                browserDefinitionFileAssistant,
                preview);
        writeFile(new File(browserDataFileName), is, preview);
    }

    /**
     * Updates by delete and reinsert: prepareInsertFile removes the existing design file, and
     * insertDesign then writes it anew with insertFile, which refuses existing files outside
     * preview.
     */
    public void updateDesign(
            IPortalDesignInfo designInfo,
            InputStream is,
            boolean preview)
                    throws CannotPersistItemException {

        if (designInfo == null) {

            throw new IllegalArgumentException("designInfo must not be null.");
        }

        if (is == null) {

            throw new IllegalArgumentException("input stream must not be null.");
        }

        if (LogManager.getLogLevel() == LogLevel.DEBUG) {

            logger.debug(
                    new StringBuffer(128).append("Request for updating design \"").append(
                    designInfo.getId())
                    .append("\" received."));
        }

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to update design \"").append(
                    designInfo.getId()).append(
                    "\". FileSystemPersistenyManager has been set to readonly.").toString(),
                    preview);
        }

        checkDataPath(designInfo.getId());
        
        File f;
        // The file to remove must match what insertDesignData will create: <id>/theme in the new
        // layout, the suffixed design file otherwise.
        if (newStructure()) {
            f = new File(new File(dataDir, designInfo.getId()), THEME_FILE_NAME);
        }
        else {
			f = new File(designFileAssistant.getCompleteFileName(designInfo.getId()));
        }
		try {
			// Requires the design file to exist and be writable; a missing design cannot be
			// updated, only inserted.
			prepareInsertFile(f, preview);
        } catch (CannotPersistItemException ex) {

            ex.setCorrespondingObjectId(designInfo.getId());
            ex.setCorrespondingObjectType("[DESIGN]");
            throw ex;
        }

        // The design info doubles as its own template, and itssupport is false, so an update never
        // copies ITS mime resources. insertDesign also rewrites the info file through
        // insertDesignInfo.
        insertDesign(
                designInfo,
                designInfo,
                is,
                preview,
                false);
    }

    /**
     * Insert variant: the info file is created without first requiring an existing one.
     */
    public void insertDesignInfo(IPortalDesignInfo designInfo, boolean preview)
            throws CannotPersistItemException {

        updateDesignInfo(designInfo, preview, true);
    }

    /**
     * Update variant: the existing info file must exist and is replaced.
     */
    public void updateDesignInfo(IPortalDesignInfo designInfo, boolean preview)
            throws CannotPersistItemException {

        updateDesignInfo(designInfo, preview, false);
    }
    
    /**
     * Return the master resource of names. 
     * 
     * @return	stream of master resource of names
     */
    public InputStream getMasterResourceForNames() {
        try {
            // masterResourceNames is a file name relative to dataDir; it is not passed through
            // checkDataPath.
            return getFileData(new File(getDataDir(), masterResourceNames));
        } catch (FileNotFoundException e) {
			throw new PersistencyManagerException("No master resource for names found.");
        }
    }
    
    /**
     * Return the master resource of descriptions. 
     * 
     * @return	stream of master resource of descriptions
     */
    public InputStream getMasterResourceForDescriptions() {
        try {
            // Like the names resource, read fully into memory; an empty file yields null.
            return getFileData(new File(getDataDir(), masterResourceDescriptions));
        } catch (FileNotFoundException e) {
			throw new PersistencyManagerException("No master resource for descriptions found.");
        }
    }
    
    /**
     * Set the master resource file for names.
     * 
     * @param is		input stream of to put
     * @param fPreview	preview flag
     * @throws CannotPersistItemException
     */
    
    public void putMasterResourceForNames(InputStream is, boolean fPreview) throws CannotPersistItemException {
        // Writes directly with no backup; writeFile still enforces readonly, write permission and
        // preview.
        writeFile(new File(getDataDir(), masterResourceNames), is, fPreview);        
    }
    
    /**
     * Set the master resource file for descriptions.
     * 
     * @param is		input stream of to put
     * @param fPreview	preview flag
     * @throws CannotPersistItemException
     */    
    public void putMasterResourceForDescriptions(InputStream is, boolean fPreview) throws CannotPersistItemException {
        // Same direct overwrite as the names resource.
        writeFile(new File(getDataDir(), masterResourceDescriptions), is, fPreview);        
    }

    /**
     * Shared by insert and update. For an insert the design directory is created and the info file
     * is simply written; for an update the existing info file must exist and is removed first by
     * prepareInsertFile.
     */
    private void updateDesignInfo(
            IPortalDesignInfo designInfo,
            boolean preview,
            boolean newDesign) throws CannotPersistItemException {

        if (designInfo == null) {

            throw new IllegalArgumentException("designInfo must not be null.");
        }

        String designId = designInfo.getId();
        checkDataPath(designId);
        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to update designInfo \"").append(
                    designId).append(
                    "\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    "[DESIGNINFO]",
                    designId,
                    preview);
        }
        if (newDesign) {

            FileAssistant.createMissingDirectory(
                    designInfoFileAssistant.getRootDirectory(),
                    designId);
        }
        
        final File designInfoFile;
        // New layout writes <id>/themeInfo inside dataDir, creating the design directory on
        // insert; the old layout uses the suffixed info file.
        if (newStructure()) {
            designInfoFile = new File(new File(dataDir, designId), THEME_INFO_FILE_NAME);
            if (newDesign) {
                designInfoFile.getParentFile().mkdirs();
            }
        }
        else {
	        designInfoFile = new File(designInfoFileAssistant.getCompleteFileName(designId));
	        if (newDesign) {
	            FileAssistant.createMissingDirectory(
	                    designInfoFileAssistant.getRootDirectory(),
	                    designId);
	        }
        }

        try {
            if (!newDesign) {

                prepareInsertFile(designInfoFile, preview);
            }
        } catch (CannotPersistItemException ex) {

            ex.setCorrespondingObjectId(designId);
            ex.setCorrespondingObjectType("[DESIGNINFO]");
            throw ex;
        }

        // In preview the Properties stay empty, since writeFile returns before writing anyway.
        Properties dInfo = new Properties();
        if (!preview) {

            dInfo.setProperty("designName", designInfo.getName());
            dInfo.setProperty("isSapDesign", String.valueOf(designInfo.isSapTemplate()).toString());
            dInfo.setProperty("isDefault", String.valueOf(designInfo.isDefault()).toString());
            dInfo.setProperty("isVisible", String.valueOf(designInfo.isVisible()).toString());
            // A null name, version or source template id makes Properties throw
            // NullPointerException, which the RuntimeException branch below logs and rethrows.
            dInfo.setProperty("version", designInfo.getVersion().toString());

            // sourceTemplateDesign is only recorded for designs whose template flag is false.
            if (!designInfo.isSapTemplate()) {

                dInfo.setProperty("sourceTemplateDesign", designInfo.getSourceTemplateDesignId());
            }
        }

        try {

            // IOException can only come from serialising the Properties; it is wrapped with the
            // design info type and id.
            writeFile(designInfoFile, getPropertyFileAsInputStream(dInfo), preview);
        } catch (IOException ex) {

            throw new CannotPersistItemException(
                    ex,
                    "[DESIGNINFO]",
                    designId,
                    preview);
        } catch (RuntimeException ex) {

            if (logger.doLog(LogLevel.FATAL_ERROR)) {

                logger.fatalError(
                        new StringBuffer(128).append(
                        "Exception caught during persisting designAttributes: ").append(
                        ex.getMessage()),
                        ex);
            }
            throw ex;
        }
    }

    public void insertDesignpartInfo(
            IPortalDesignPartInfo designPartInfo,
            boolean preview)
                    throws CannotPersistItemException {

        updateDesignPartInfo(
                designPartInfo,
                true,
                preview);
    }

    public void updateDesignPartInfo(
            IPortalDesignPartInfo designPartInfo,
            boolean preview)
                    throws CannotPersistItemException {

        updateDesignPartInfo(
                designPartInfo,
                false,
                preview);
    }

    /**
     * Shared by insert and update, same scheme as updateDesignInfo; designPartInfo must not be
     * null, since getId is called before any check.
     */
    private void updateDesignPartInfo(IPortalDesignPartInfo designPartInfo,
            boolean insert, boolean preview)
                    throws CannotPersistItemException {

        String designPartId = designPartInfo.getId();
        checkDataPath(designPartId);

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to update designpartInfo \"").append(
                    designPartId).append("\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    "[DESIGNPARTINFO]",
                    designPartId,
                    preview);
        }

        // On insert the designpart's directory is created under the info assistant's root before
        // the file is written.
        if (insert) {

            FileAssistant.createMissingDirectory(
                    designPartInfoFileAssistant.getRootDirectory(),
                    designPartId);
        }

        File designpartInfoFile = new File(designPartInfoFileAssistant.getCompleteFileName(designPartId));
        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("Request for updating designpartInfoFile for designpart \"").append(
                    designPartId).append("\" received."));
        }

        try {
            // Update requires the existing info file and removes it; insert skips that step.
            if (!insert) {

                prepareInsertFile(designpartInfoFile, preview);
            }
        } catch (CannotPersistItemException ex) {

            ex.setCorrespondingObjectId(designPartInfo.getId());
            ex.setCorrespondingObjectType("[DESIGNPARTINFO]");
            throw ex;
        }

        Properties dpInfo = new Properties();
        if (!preview) {

            dpInfo.setProperty("name", designPartInfo.getName());
            dpInfo.setProperty("description", designPartInfo.getDescription());
            dpInfo.setProperty("isSAPDesignpart", String.valueOf(designPartInfo.isSapDesignPart()).toString());
            dpInfo.setProperty("autoload", String.valueOf(designPartInfo.isAutoload()).toString());
            dpInfo.setProperty("hasBrowserDependancy", String.valueOf(designPartInfo.hasBrowserDependancy()).toString());
            dpInfo.setProperty("version", designPartInfo.getVersion().toString());
            // The Subdesignpart string uses a cast, so designPartInfo must be a DesignPartInfo
            // instance or this line throws ClassCastException.
            dpInfo.setProperty("sdps", Subdesignpart.getSubdesignpartString(((DesignPartInfo) designPartInfo).getSubdesignparts()));
            dpInfo.setProperty("sdps_autoload", Subdesignpart.getSubdesignpartAutoloadString(designPartInfo.getSubdesignparts()));
            dpInfo.setProperty("pns", String.valueOf(designPartInfo.hasPreviewNamespace()));

            IPortalDesignVersionInfo[] versions = designPartInfo.getVersions();
            StringBuffer sb = new StringBuffer(64);
            boolean first = true;
            // Versions are joined in reverse array order with commas, skipping nulls. Example:
            // [v1, null, v3] gives "v3,v1" as written by toVersionString.
            for (int i = versions.length; --i >= 0;) {

                if (versions[i] != null) {

                    if (!first) {

                        sb.append(",");
                    }
                    sb.append(versions[i].toVersionString());
                    first = false;
                }
            }
            dpInfo.setProperty("versions", sb.toString());
        }

        try {

            // Serialisation errors become CannotPersistItemException tagged as designpart info;
            // runtime failures are logged and rethrown unchanged.
            writeFile(designpartInfoFile, getPropertyFileAsInputStream(dpInfo), preview);
        } catch (IOException ex) {

            throw new CannotPersistItemException(
                    ex,
                    "[DESIGNPARTINFO]",
                    designPartId,
                    preview);
        } catch (RuntimeException ex) {

            if (logger.doLog(LogLevel.FATAL_ERROR)) {

                logger.fatalError(
                        new StringBuffer(128).append(
                        "Exception caught during persisting designPartAttributes: ").append(
                        ex.getMessage()),
                        ex);
            }
            throw ex;
        }
    }

    /**
     * Rewrites the info file, removes the existing designpart file, then reinserts through
     * insertDesignPart, which writes the info file a second time before writing the data.
     */
    public void updateDesignPart(
            IPortalDesignPartInfo designPartInfo,
            InputStream is,
            boolean preview)
                    throws CannotPersistItemException {

        if (designPartInfo == null) {

            throw new IllegalArgumentException("designPartInfo must not be null.");
        }

        if (is == null) {

            throw new IllegalArgumentException("Designpart input stream must not be null.");
        }


        String designPartId = designPartInfo.getId();


        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("Request for updating designPart \"").append(
                    designPartId).append("\" received."));
        }

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to update designpart \"").append(
                    designPartId).append("\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    "[DESIGNPART]",
                    designPartId,
                    preview);
        }

        updateDesignPartInfo(designPartInfo, preview);
        try {

            // Requires the designpart file to exist and be writable; outside preview it is deleted
            // here so insertFile can recreate it.
            prepareInsertFile(new File(designPartFileAssistant.getCompleteFileName(designPartId)), preview);
        } catch (CannotPersistItemException ex) {

            ex.setCorrespondingObjectId(designPartId);
            ex.setCorrespondingObjectType("[DESIGNPART]");
            throw ex;
        }

        insertDesignPart(designPartInfo, is, preview);
    }

    /**
     * Removes the data file, then the info file. deleteFile backs up each file before deleting it,
     * which is what lets a failed second step restore the first.
     */
    public void deleteDesignPart(
            IPortalDesignPartInfo designPartInfo,
            boolean preview)
                    throws CannotDeleteItemException {

        if (designPartInfo == null) {

            throw new IllegalArgumentException("designPartInfo must not be null.");
        }

        String designPartId = designPartInfo.getId();

        if (getReadonly()) {

            throw new CannotDeleteItemException(
                    new StringBuffer().append("Unable to deleteDesignPart \"").append(
                    designPartId).append("\". FileSystemPersistencyManager has been set to readonly.").toString());
        }

        checkDataPath(designPartId);

        // Delete designpart file
        try {

            // A failure here leaves both files untouched apart from a possible backup, so the
            // exception is simply rethrown.
            deleteFile(designPartId, designPartFileAssistant, preview);
            if (logger.doLog(LogLevel.DEBUG)) {

                logger.debug(
                        new StringBuffer(128).append("DesignpartFile for designpart \"").append(
                        designPartId).append("\" has been deleted."));
            }
        } catch (CannotDeleteItemException ex) {

            if (logger.doLog(LogLevel.ERROR)) {

                logger.error("Cannot delete designpart file for designpart \"" + designPartId + "\"");
            }
            throw ex;
        }

        // Delete designpartInfo file
        try {

            deleteFile(designPartId, designPartInfoFileAssistant, preview);
            if (logger.doLog(LogLevel.DEBUG)) {

                logger.debug(
                        new StringBuffer(128).append("DesignPartInfoFile for designpart \"").append(
                        designPartId).append("\" has been deleted"));
            }
        } catch (CannotDeleteItemException ex) {

            if (logger.doLog(LogLevel.WARNING)) {

                logger.warning(
                        new StringBuffer(128).append("Unable to delete DesignPartInfoFile for designpart \"").append(
                        designPartId).append("\"."));
            }

            // Restore designpart file
            try {

                // The info file could not be deleted, so the data file is written back from its
                // backup to keep the pair consistent before the original error is rethrown.
                restoreFile(designPartId, designPartFileAssistant, preview);
                if (logger.doLog(LogLevel.INFO)) {

                    logger.info(
                            new StringBuffer(128).append("designpartfile for designpart \"").append(
                            designPartId).append("\" has been restored."));
                }
            } catch (CannotPersistItemException ex2) {

                if (logger.doLog(LogLevel.FATAL_ERROR)) {

                    logger.fatalError(
                            new StringBuffer(128).append("Unable to restore designpartfile for designpart \"").append(
                            designPartId).append("\"."));
                }

                // If restoring also fails, the restore error is what the caller receives, and the
                // data file may be gone.
                throw new CannotDeleteItemException(ex2);
            }

            throw ex;
        }


        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("DesignPart \"").append(designPartId).append("\" has been deleted."));
        }
    }

    /**
     * All three directories are checked before anything is deleted, so an id resolving outside
     * dataDir or the mime directories fails with IllegalArgumentException while the disk is
     * untouched.
     */
    public void deleteDesign(IPortalDesignInfo designInfo, boolean preview)
            throws CannotDeleteItemException {

        if (designInfo == null) {

            throw new IllegalArgumentException("DesignInfo must not be null.");
        }

        String designId = designInfo.getId();

        if (getReadonly()) {

            throw new CannotDeleteItemException(
                    new StringBuffer().append("Unable to delete design \"").append(
                    designId).append(
                    "\". FileSystemPersistencyManager has been set to readonly.").toString());
        }

        File designDataDir = checkInside(dataDir, new File(dataDir, designId));
        File portalMimeDesignDir = checkInside(getPortalMimeDir(), new File(getPortalMimeDir(), designId));
        File itsMimeDesignDir = checkInside(getItsMimeDir(), new File(getItsMimeDir(), designId));
        
        // New layout: the whole design directory under dataDir is removed recursively with no
        // backup, and only outside preview.
        if (newStructure()) {
            if (!preview) {
                deleteRecursive(designDataDir);
            }
        }
        else {
	        // Old layout: design file first, then info file; if the info file cannot be deleted
	        // the design file is restored from its backup.
	        try {
	
	            deleteFile(designId, designFileAssistant, preview);
	            if (logger.doLog(LogLevel.DEBUG)) {
	
	                logger.debug(
	                        new StringBuffer(128).append("DesignFile for design \"").append(
	                        designId).append("\" has been deleted."));
	            }
	        } catch (CannotDeleteItemException ex) {
	
	            if (logger.doLog(LogLevel.ERROR)) {
	
	                logger.error(
	                        new StringBuffer(128).append("Unable to delete design \"").append(
	                        designId).append("\"."));
	            }
	
	            throw ex;
	        }
			try {
	
	            deleteFile(designId, designInfoFileAssistant, preview);
	            if (logger.doLog(LogLevel.DEBUG)) {
	
	                logger.debug(
	                        new StringBuffer(128).append("DesignInfo file file design \"").append(
	                        designId).append("\" has been deleted."));
	            }
	        } catch (CannotDeleteItemException ex) {
	
	            if (logger.doLog(LogLevel.ERROR)) {
	
	                logger.error(
	                        new StringBuffer(128).append("Unable to delete designinfo file for design \"").append(
	                        designId).append(
	                        "\"."));
	            }
	
	            try {
	
	                restoreFile(designId, designFileAssistant, preview);
	            } catch (CannotPersistItemException ex2) {
	
	                throw new CannotDeleteItemException(ex2);
	            }
	            throw ex;
	        }
        }

        // ITS resources are only handled when the portal mime directory is named "portal" ignoring
        // case; insertDesign and getAllMimeResources use the same test.
        boolean itssupport = portalMimeDir.getName().equalsIgnoreCase("portal");
		if (!preview) {
			// The portal mime directory of the design is removed outside preview; deleteRecursive
			// ignores a missing directory and throws IllegalStateException if a file cannot be
			// deleted.
			deleteRecursive(portalMimeDesignDir);
		}
		if (itssupport && !preview) {
			deleteRecursive(itsMimeDesignDir);
        }
        if (logger.doLog(LogLevel.DEBUG)) {

        	logger.debug(
                	new StringBuffer(128).append("Design \"").append(designId).append("\" has been deleted."));
        }
    }

    /**
     * Writes the info file first, then the data file; if the data file fails, the info file is
     * deleted again so no info file is left without its data.
     */
    public void insertDesignPart(
            IPortalDesignPartInfo designPartInfo, InputStream is,
            boolean preview)
                    throws CannotPersistItemException {

        if (designPartInfo == null) {

            throw new IllegalArgumentException("designPartInfo must not be null.");
        }

        if (is == null) {

            throw new IllegalArgumentException("Designpart input stream must not be null.");
        }

        String designPartId = designPartInfo.getId();

        // Check designPartId
        if (designPartId == null
                || designPartId.length() == 0) {

            // Checked here because getCompleteFileName would otherwise build a name from a null or
            // empty id.
            throw new IllegalArgumentException("DesignpartId is null or not valid.");
        }


        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to insert designpart \"").append(
                    designPartId).append("\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    "[DESIGNPART]",
                    designPartId,
                    preview);
        }

        // Insert designPart info
        insertDesignpartInfo(
                designPartInfo,
                preview);

        try {
            insertDesignPartData(
                    designPartId,
                    is,
                    preview);
            if (LogManager.getLogLevel() == LogLevel.DEBUG) {

                logger.debug(
                        new StringBuffer(128).append("DesignPartFile for designpart \"").append(
                        designPartId).append(
                        "\" has been inserted."));
            }
        } catch (CannotPersistItemException ex) {

            if (logger.doLog(LogLevel.ERROR)) {

                logger.error(
                        new StringBuffer(128).append("DesignPartFile for designpart \"").append(
                        designPartId).append("\" could not be inserted"));
            }

            try {

                // Rollback deletes the info file through deleteFile, which also backs it up; a
                // failed rollback replaces the original error.
                deleteFile(designPartId, designPartInfoFileAssistant, preview);
            } catch (CannotDeleteItemException ex2) {

                throw new CannotPersistItemException(
                        ex2,
                        "[DESIGNPART]",
                        designPartId,
                        preview);
            }

            throw ex;
        }
    }

    /**
     * ITS resources are copied from the template only when the portal mime directory is named
     * "portal".
     */
    public void insertDesign(
            IPortalDesignInfo designInfo,
            IPortalDesignInfo templateDesignInfo,
            InputStream is,
            boolean preview)
                    throws CannotPersistItemException {
    
        boolean itssupport = portalMimeDir.getName().equalsIgnoreCase("portal");
        insertDesign(designInfo, templateDesignInfo, is, preview, itssupport);
    }

    /**
     * Order: validate, write the info file, write the design data, then copy ITS resources from
     * the template. When itssupport is true templateDesignInfo must not be null.
     */
    private void insertDesign(
            IPortalDesignInfo designInfo,
            IPortalDesignInfo templateDesignInfo,
            InputStream is,
            boolean preview, boolean itssupport)
                    throws CannotPersistItemException {

        if (is == null) {

            throw new IllegalArgumentException("Design parameterdata input stream must not be null.");
        }

        String designId = designInfo.getId();

        if (designId == null
                || designId.length() == 0) {

            throw new IllegalArgumentException("DesignId is null or not valid.");
        }

        checkDataPath(designId);


        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to insert design \"").append(
                    designId).append(
                    "\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    "[DESIGN]",
                    designId,
                    preview);
        }

        // insertDesignInfo also performs its own readonly and path checks before writing.
        insertDesignInfo(
                designInfo,
                preview);

        try {
            insertDesignData(
                    designId,
                    is,
                    preview);
            if (logger.doLog(LogLevel.DEBUG)) {

                logger.debug(
                        new StringBuffer(128).append("Design \"").append(designId).append("\" has been inserted."));
            }
            
            if (itssupport) {
                // copyMimeResources logs IOExceptions instead of throwing them, so a failed copy
                // does not trigger the rollback below.
                copyMimeResources(IImagePersistencyManager.ITS_SERVER_TYPE, templateDesignInfo.getId(), designId);
            }
        } catch (CannotPersistItemException ex) {

            try {

                // Rollback removes the info file written above when the data could not be written.
                deleteFile(designId, designInfoFileAssistant, preview);
            } catch (CannotDeleteItemException ex2) {

                throw new CannotPersistItemException(
                        ex2,
                        "[DESIGN]",
                        designId,
                        preview);
            }
            throw ex;
        }
    }

    /**
     * Validates the arguments with the superclass check, resolves the target path below the ITS or
     * portal mime directory, creates missing directories and writes the resource without a backup.
     */
    public void putMimeResource(
            ServerType serverType,
            TextDirection textDirection,
            String designId,
            String designpartId,
            String resourceLocation,
            InputStream resource,
            boolean preview)
                    throws CannotPersistItemException {

        mimeResourceDataCheck(serverType, textDirection, designId, resourceLocation);


        if (resource == null) {

            throw new IllegalArgumentException("Resource must not be null.");
        }

        String basePath = (serverType == IImagePersistencyManager.ITS_SERVER_TYPE
		        ? getItsMimeDir().getAbsolutePath()
		        : getPortalMimeDir().getAbsolutePath());

        // getMimeLocation also runs the containment check, so a resourceLocation such as "../../x"
        // fails with IllegalArgumentException before any directory is created.
        File resourceFile = new File(getMimeLocation(
                serverType,
                textDirection,
                designId,
                designpartId,
                resourceLocation));
        // Makes sure the design's own directory exists under the chosen mime base.
        FileAssistant.createMissingDirectory(basePath, designId);

        logger.info(
                new StringBuffer(128).append("Request for saving mimeResource \"").append(resourceFile.getAbsolutePath()).
                append("\" has been received.")
                .toString());

        if (!resourceFile.getParentFile().exists()
                && !resourceFile.getParentFile().mkdirs()) {

            if (logger.doLog(LogLevel.ERROR)) {

                throw new PortalDesignException(
                        new StringBuffer(128).append("Cannot create directory \"").append(
                        resourceFile.getParentFile().getPath()).append("\".").toString());
            }
        }

        writeFile(resourceFile, resource, preview);
    }

    /**
     * Unlike the getter, no argument check runs here; getMimeLocation's containment check still
     * throws for paths outside the mime base instead of returning false.
     */
    public boolean existsMimeResource(
            ServerType serverType,
            TextDirection textDirection,
            String designId,
            String designpartId,
            String resourceLocation) {

        File
            resourceFile = new File(getMimeLocation(
                serverType,
                textDirection,
                designId,
                designpartId,
                resourceLocation));

        // Only a regular file counts; a directory at that path gives false.
        return resourceFile.exists() && resourceFile.isFile();
    }

    /**
     * Path is relative to portalMimeDir and may use either slash. A missing file is logged and
     * yields null instead of an exception; a path outside the directory throws
     * IllegalArgumentException.
     */
    public InputStream getMimeResource(String path) {

        try {

            return getFileData(checkInside(
                    getPortalMimeDir(),
                    new File(getPortalMimeDir(), FileAssistant.adjustFileSeparator(path))));
        } catch (FileNotFoundException ex) {

            if (logger.doLog(LogLevel.ERROR)) {

                logger.error(ex.getMessage(), ex);
            }
        }

        return null;
    }

    /**
     * Missing files become MimeResourceNotFoundException; a zero-length file comes back from
     * getFileData as null and is returned as null, anything else is wrapped in a
     * BufferedInputStream.
     */
    public InputStream getMimeResource(
            ServerType serverType,
            TextDirection textDirection,
            String designId,
            String designpartId,
            String resourceLocation) {

        mimeResourceDataCheck(serverType, textDirection, designId, resourceLocation);


        String
            location = getMimeLocation(
                    serverType,
                    textDirection,
                    designId,
                    designpartId,
                    resourceLocation);

        if (logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("Request for mimeResource \"").append(
                    location).append("\" received.").toString());
        }
        InputStream fileData = null;
        try{
            fileData = getFileData(new File(location));
        } catch (FileNotFoundException ex) {
            throw new MimeResourceNotFoundException(ex.getMessage());
        }

        return fileData != null
                ? new BufferedInputStream(fileData)
                : null;
    }

    /**
     * Locking is not supported by this persistency manager; this method does nothing.
     *
     * @param designId The ID of the target design.
     * @param userId The ID of the requesting user.
     * @param sessionId The ID of the requesting session.
     */
    public void setLock(String designId, String userId, String sessionId)
            throws CannotLockDesignException {
    }

	/**
	 * No lock is held, so releasing always reports success.
	 */
	public boolean releaseLock(
		String designId,
		String userId,
		String sessionId){
		return true;
	}

    /**
	 * Checks if a persistent design with the given id exists for the preferred server type returning <code>
	 * true</code> in this case, or <code>
	 * false</code> otherwise.
	 *
	 * @param designId id of the persistent design to check for existence
	 *
	 * @return <code>true</code> if there is a persistent design with the given id, <code>false</code>otherwise
	 */
	public boolean isPersistentForPreferredServerType(String designId) {
	    // True only when both the design's directory under the portal mime directory and the flat
	    // suffixed design file from designFileAssistant exist; a new-layout theme file is not
	    // consulted.
	    File mimeRoot = new File(getPortalMimeDir(), FileAssistant.adjustFileSeparator(designId));
	    boolean existsMimeRoot = mimeRoot.exists() && mimeRoot.isDirectory();
	    String designDataPath = this.designFileAssistant.getCompleteFileName(designId);
	    File designData = new File(designDataPath);
	    boolean existsDesignData = designData.exists() && designData.isFile();
	    
	    return existsMimeRoot && existsDesignData;  
	}



// Primitve Implementations ------------------------------------------------------------

    //--------------------------------------------------------------------------
    //------------------ Special implementations -------------------------------
    //--------------------------------------------------------------------------

    private File getDataDir() {

        return dataDir;
    }

    private final File getMimeDir() {

        return mimeDir;
    }

    private final File getPortalMimeDir() {

        return portalMimeDir;
    }

    private File getItsMimeDir() {

        return itsMimeDir;
    }



    /**
     * Reads the value pool fully into memory; missing becomes PersistencyManagerException, empty
     * yields null.
     */
    public InputStream getValuePool() {

        if (logger.doLog(LogLevel.INFO)) {

            logger.info("Request for valuePool has been received.");
        }

        try {

            return getFileData(new File(valuePoolFileAssistant.getCompleteFileName(fileNameValuePoolFile)));
        } catch (FileNotFoundException ex) {

            throw new PersistencyManagerException(
                    new StringBuffer().append("value pool not found: ").append(
                    ex.getMessage()).toString());
        }
    }

    /**
     * Readonly check, null check, backup of the current pool, then overwrite; backup and write
     * both return early in preview.
     */
    public void updateValuePool(InputStream is, boolean preview)
            throws CannotPersistItemException {

        if (logger.doLog(LogLevel.INFO)) {

            logger.info("Request for saving valuePool has been received.");
        }

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    "Unable to update value pool. FileSystemPersistencyManager has been set to readonly.",
                    preview);
        }

        if (is == null) {

            throw new IllegalArgumentException("InputStream must not be null.");
        }


        String valuePoolFileName = valuePoolFileAssistant.getCompleteFileName(fileNameValuePoolFile);
        createBackupFile(
                fileNameValuePoolFile,
                valuePoolFileAssistant,
                preview);

        writeFile(new File(valuePoolFileName), is, preview);
    }

    // ---------------------------------------------------------------------------------------------
    //                                   PRIVAT METHODS
    // ---------------------------------------------------------------------------------------------



    private void prepareInsertFile(File file, boolean preview)
            throws CannotPersistItemException {

        // Prepares an update: the file must exist and be writable. In preview the checks are all
        // it does; otherwise the file is deleted, without a backup, so a following insertFile,
        // which refuses existing files, can write it anew.
        if (!file.exists()) {

            throw new ItemDoesNotExistException(
                    new StringBuffer().append("File \"").append(file.getPath()).append("\" doesn't exist.").toString(),
                    preview);
        }

        if (!file.canWrite()) {

            throw new ItemIsReadonlyException(
                    new StringBuffer().append("File \"").append(file.getPath()).append("\" is readonly.").toString(),
                    preview);
        }

        if (preview) {

            return;
        }

        if (!file.delete()) {

            if (logger.doLog(LogLevel.ERROR)) {

                logger.error(
                        new StringBuffer().append("Unable to delete file \"").append(
                        file.getPath()).append(
                        "\". Previewmode is \"").append(preview).append("\".").toString());
            }

            // A file that passed canWrite can still fail to delete, for example when its directory
            // is not writable.
            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to delete file \"").append(file.getPath()).append("\".").toString(),
                    preview);
        }
    }

    /**
     * Multi-line dump of paths and settings, logged during construction at debug level; final so
     * subclasses cannot change it.
     */
    public final String toString() {

        final String lineSeparator = System.getProperty("line.separator");

        StringBuffer sb = new StringBuffer(2048);

        sb.append(lineSeparator).
                append("Base directory is:                              ").
                append(baseDir).
                append(lineSeparator).
                append("Data directory is:                              ").
                append(getDataDir()).
                append(lineSeparator).
                append("Mime directory is:                              ").
                append(getMimeDir()).
                append(lineSeparator).
                append("Portal mime directory is:                       ").
                append(getPortalMimeDir()).
                append(lineSeparator).
                append("ITS mime direcory is:                           ").
                append(getItsMimeDir()).
                append(lineSeparator).
                append("ParameterPoolFileName is:                       ").
                append(fileNameParameterPoolFile).
                append(lineSeparator).
                append("ValuePoolFileName is:                           ").
                append(fileNameValuePoolFile).
                append(lineSeparator).
                append("UpgradeDocumentFileName is:                     ").
                append(fileNameUpgradDocument).
                append(lineSeparator).
                append("UpgradeDocument50FileName is:                   ").
                append(fileNameUpgradeDocument50).
                append(lineSeparator).
                append("Suffix for BrowserDefinitionFile is:            ").
                append(suffixBrowserDefinitionFile).
                append(lineSeparator).
                append("Suffix for ParameterPoolFile is:                ").
                append(suffixParameterPoolFile).
                append(lineSeparator).
                append("Suffix for ValuePoolFile is:                    ").
                append(suffixValuePoolFile).
                append(lineSeparator).
                append("Suffix for DesignFiles is:                      ").
                append(suffixDesign).
                append(lineSeparator).
                append("Suffix for DesignInfoFiles is:                  ").
                append(suffixDesignInfo).
                append(lineSeparator).
                append("Suffix for DesignPartFiles is:                  ").
                append(suffixDesignPart).
                append(lineSeparator).
                append("Suffix UpgradeDocument is:                      ").
                append(suffixUpgradeDocument).
                append(lineSeparator).
                append("Suffix UpgradeDocument50 is:                    ").
                append(suffixUpgradeDocument50).
                append(lineSeparator).
                append("CreateBackupFiles is:                           ").
                append(createBackupFiles).
                append(lineSeparator).
                append("BackupFileAppendix is:                          ").
                append(backupFileAppendix).
                append(lineSeparator).
                append("Readonly is:                                    ").
                append(getReadonly()).
                append(lineSeparator).
                append("CheckFilesIntegrity is:                         ").
                append(checkFilesIntegrity).
                append(lineSeparator).
				append("PathIdentifier LTR is:                          ").
				append(pathIdentifierLeftToRight).
				append(lineSeparator).
				append("PathIdentifier RTL is:                          ").
				append(pathIdentifierRightToLeft).
				append(lineSeparator);
                
        return sb.toString();
    }

    /**
     * Builds <mime base>/<designId>/<path>. ITS uses imageLocation as it is; portal asks the
     * superclass for a path that depends on text direction and designpart. Example: itsMimeDir
     * /m/its/designs, design "d", location "img/a.gif" gives /m/its/designs/d/img/a.gif.
     */
    private String getMimeLocation(
            ServerType serverType,
            TextDirection textDirection,
            String designId,
            String designpartId,
            String imageLocation) {

        StringBuffer sb = new StringBuffer(256);
        File mimeBase = null;

        if (serverType == IImagePersistencyManager.ITS_SERVER_TYPE
                ) {

            mimeBase = getItsMimeDir();
            sb.append(mimeBase.getAbsolutePath());
        } else if (serverType == IImagePersistencyManager.PORTAL_SERVER_TYPE
                ) {

            mimeBase = getPortalMimeDir();
            sb.append(mimeBase.getAbsolutePath());
        }

        sb.append(File.separator).append(FileAssistant.adjustFileSeparator(designId)).append(File.separator);
		String path = (serverType == IImagePersistencyManager.ITS_SERVER_TYPE)
			? imageLocation
			: super.getRelativePortalMimePath(textDirection, designpartId, imageLocation);
            
		sb.append(FileAssistant.adjustFileSeparator(path));

        if (mimeBase != null) {
            // The return value is ignored; the call is made only so that a path outside the mime
            // base throws IllegalArgumentException.
            checkInside(mimeBase, new File(sb.toString()));
        }

        return sb.toString();
    }

    /**
     * Picks the same target file as updateDesign, creates its directory outside preview and writes
     * it with insertFile.
     */
    private void insertDesignData(String designId, InputStream is, boolean preview)
            throws CannotPersistItemException {

        File f;
        if (newStructure()) {
            f = new File(new File(dataDir, designId), THEME_FILE_NAME);
        }
        else {
	        f = new File(designFileAssistant.getCompleteFileName(designId));
        }
        if (!preview) {
            f.getParentFile().mkdirs();
        }
        insertFile(
                f.getPath(),
                is,
                preview);
    }
    
    /**
     * Evaluated on each call from the disk, not cached, so all layout-dependent methods see the
     * current state.
     */
    private boolean newStructure() {
        return new File(dataDir, DEFAULT_DESIGN).exists();
    }

    /**
     * Creates the designpart's directory under the data file root and inserts the file; insertFile
     * rejects an existing file outside preview.
     */
    private void insertDesignPartData(String designPartId, InputStream is, boolean preview)
            throws CannotPersistItemException {

        checkDataPath(designPartId);
        FileAssistant.createMissingDirectory(
                designPartFileAssistant.getRootDirectory(),
                designPartId);
        insertFile(
                designPartFileAssistant.getCompleteFileName(designPartId),
                is,
                preview);
    }

    /**
     * Insert semantics: outside preview an existing file is an error, so updates must first remove
     * the file with prepareInsertFile.
     */
    private void insertFile(String fileName, InputStream is, boolean preview) throws
            CannotPersistItemException {

        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to save file \"").append(
                    fileName).append(
                    "\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    preview);
        }

        File f = new File(fileName);
        // In preview an existing file is allowed, since prepareInsertFile does not delete it in
        // preview.
        if (f.exists() && !preview) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to insert file \"").append(fileName).append("\". File already exists.").
                    toString(),
                    preview);
        }

        writeFile(f, is, preview);
    }

    /**
     * Checks permissions, directory, then readonly; in preview it returns after these checks so a
     * preview reports the same errors a real write would. The input stream is read to its end but
     * not closed here, so the caller still owns it.
     */
    private void writeFile(File f, InputStream is, boolean preview) throws
            CannotPersistItemException {

        if (f.exists() && !f.canWrite()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to write file \"").append(f.getPath()).append("\". File is readonly.").
                    toString(),
                    preview);
        }

        if (f.isDirectory()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to write file \"").append(f.getPath()).append(
                    "\". File is not a file but a directory.").toString(),
                    preview);
        }


        if (getReadonly()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to write file \"").append(f.getPath()).append(
                    "\". FileSystemPersistencyManager has been set to readonly.").toString(),
                    preview);
        }

        if (preview) {

            return;
        }

        // write file
        OutputStream os = null;
        try {
            // FileOutputStream truncates an existing file, so the content is replaced, not
            // appended.
            os = new BufferedOutputStream(new FileOutputStream(f));

            int i;
            // Copies one byte at a time; the BufferedOutputStream keeps this from becoming one
            // system call per byte.
            while ((i = is.read()) != -1) {

                os.write(i);
            }

            os.flush();

            if (logger.doLog(LogLevel.INFO)) {

                logger.info(
                        new StringBuffer(256).append("File \"").append(f.getPath()).append("\" has been written."));
            }
        } catch (IOException ex) {

            throw new CannotPersistItemException(ex, preview);
        }
        finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (IOException e) {
                // An exception thrown from this finally block replaces any exception already
                // propagating from the try.
                throw new PortalDesignException(
                        new StringBuffer().append("IOException caught during closing file \"").append(f.getName()).append(
                        "\": ").append(e).toString());
            }

        }
    }

    /**
     * The file must exist even in preview. A backup is made before deleting, which restoreFile
     * relies on; if the backup fails the file is left in place.
     */
    private void deleteFile(String id, FileAssistant fAssistant, boolean preview)
            throws CannotDeleteItemException {

        File file = new File(fAssistant.getCompleteFileName(id));

        if (!file.exists()) {

            throw new CannotDeleteItemException(
                    new StringBuffer().append("Unable to delete file \"").append(
                    file.getPath()).append(
                    "\", File does not exist.").toString());
        }

        try {

            createBackupFile(id, fAssistant, preview);
        } catch (CannotPersistItemException ex) {

            throw new CannotDeleteItemException(ex);
        }


        if (preview) {

            return;
        }


        if (file.delete()) {

            if (logger.doLog(LogLevel.DEBUG)) {

                logger.debug(
                        new StringBuffer(128).append("File \"").append(
                        file.getPath()).append("\" has been deleted."));
            }
        } else {

            throw new CannotDeleteItemException(
                    new StringBuffer().append("Cannot delete file \"").append(file.getPath()).append("\"").toString());
        }
    }

    /**
     * Copies the backup over the original path; the backup must exist, be a regular file and be
     * readable, and the target directory is created if missing.
     */
    private void restoreFile(String id, FileAssistant fAssistant, boolean preview)
            throws CannotPersistItemException {

        File
                f = new File(fAssistant.getCompleteFileName(id)),
                backupFile = getBackupFile(id, fAssistant);

        if (!backupFile.exists()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to restore backup file \"").append(
                    backupFile.getPath()).append("\". File does not exist.").toString(),
                    preview);
        }

        if (backupFile.isDirectory()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to restore backup file \"").append(backupFile.getPath()).append(
                    "\". File is not a file but a directory.").toString(),
                    preview);
        }

        if (!backupFile.canRead()) {

            throw new CannotPersistItemException(
                    new StringBuffer().append("Unable to create backup file \"").append(backupFile.getPath()).append(
                    "\". Can not read file.")
                    .toString(),
                    preview);
        }

        FileAssistant.createMissingDirectory(
                fAssistant.getRootDirectory(),
                id);

        try {

            writeFile(
                    f,
                    new BufferedInputStream(new FileInputStream(backupFile)),
                    preview);
        } catch (FileNotFoundException ex) {

            throw new CannotPersistItemException(ex, preview);
        } catch (RuntimeException ex) {

            throw new CannotPersistItemException(
                    ex.getMessage(),
                    ex,
                    preview);
        }
    }

    /**
     * Backup location and naming come from the assistant's getSpecialFile.
     */
    private File getBackupFile(String id, FileAssistant fAssistant) {

        return fAssistant.getSpecialFile(id);
    }

    /**
     * Copies the current file to its backup location. Preview returns before anything else;
     * outside preview the id and assistant must be given, and an old backup is deleted first.
     */
    private void createBackupFile(String id, FileAssistant fAssistant, boolean preview)
            throws CannotPersistItemException {

        if (preview) {

            return;
        }

        if (!createBackupFiles
                && logger.doLog(LogLevel.DEBUG)) {

            logger.debug(
                    new StringBuffer(128).append("Creating backupfiles has been disabled. Creating no backupfile for file \"").
                    append(fAssistant.getCompleteFileName(id)).append("\"")
                    .toString());
        }

        if (id == null
                || id.equals("")) {

            throw (new IllegalArgumentException("id is not specified !"));
        }

        if (fAssistant == null) {

            throw (new IllegalArgumentException("file assistant is not specified !"));
        }


        File backupFile = null;

        // Makes sure the directory for this id exists below the assistant's additional directory
        // before the backup is written.
        FileAssistant.createMissingDirectory(
                fAssistant.getAdditionalDir(),
                id);
        backupFile = getBackupFile(id, fAssistant);
        if (backupFile.exists()) {

            // A backup that cannot be deleted is only logged; writeFile below then fails if the
            // file is readonly, or overwrites it otherwise.
            if (!backupFile.delete()) {

                if (logger.doLog(LogLevel.ERROR)) {

                    logger.error(
                            new StringBuffer(128).append("Unable to create backup file \"").append(backupFile.getPath()).append(
                            "\". Can not delete existing backup file.")
                            .toString());
                }
            }
        }


        InputStream is = null;
        try {

            File f = new File(fAssistant.getCompleteFileName(id));
            is = new BufferedInputStream(new FileInputStream(f));

            // Written with preview false because preview already returned at the top of this
            // method.
            writeFile(backupFile, is, false);
            if (logger.doLog(LogLevel.DEBUG)) {

                logger.debug(
                        new StringBuffer(128).append("Backup file \"").append(
                        backupFile.getPath()).append(
                        "\" created."));
            }
        } catch (FileNotFoundException ex) {

            // A missing original means there is nothing to back up; this surfaces as
            // CannotPersistItemException, which deleteFile turns into CannotDeleteItemException.
            throw new CannotPersistItemException(ex, preview);
        } catch (RuntimeException ex) {

            if (logger.doLog(LogLevel.ERROR)) {

                logger.error(
                        new StringBuffer(128).append("Unable to create backup file \"").append(
                        backupFile.getAbsolutePath()).append("\"."));
            }
            throw ex;
        } finally {

            try {

                if (is != null) {

                    is.close();
                }
            } catch (IOException ioex) {

                if (logger.doLog(LogLevel.ERROR)) {

                    logger.error(
                            new StringBuffer(128).append("Cannot close inputStream for file \"").append(
                            fAssistant.getCompleteFileName(id)).append("\": ").append(ioex),
                            ioex);
                }
            }
        }
    }

    /**
     * Loads the whole file into memory and returns a ByteArrayInputStream, so no file handle stays
     * open for the caller. FileNotFoundException is passed through so each caller can map it to
     * its own exception; other read errors become PersistencyManagerException.
     */
    private InputStream getFileData(File file) throws
            FileNotFoundException {

        FileInputStream fis = null;
        ByteArrayInputStream isResult = null;
        ByteArrayOutputStream byteOs = null;
        try {
            byteOs = new ByteArrayOutputStream();
            fis = new FileInputStream(file);

            // a zero-length buffer would never reach end of stream
            byte[] buffer = new byte[Math.max(fis.available(), 4096)];
            int i;
            while ((i = fis.read(buffer)) != -1) {
                byteOs.write(buffer, 0, i);
            }

            byteOs.flush();

            byte[] b = byteOs.toByteArray();
            // A zero-length file yields null, not an empty stream; callers that wrap or read the
            // result must handle null.
            if (b.length > 0) {
                isResult = new ByteArrayInputStream(b);
            }
        }
        catch (FileNotFoundException ex) {
            throw ex;
        }
        catch (IOException ex) {
            throw new PersistencyManagerException(ex.getMessage(), ex);
        }
        finally {
            if (byteOs != null) {
                try {
                    byteOs.close();
                }
                catch (IOException ex) {
                    throw new PersistencyManagerException(ex.getMessage(), ex);
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException ex) {
                    throw new PersistencyManagerException(ex.getMessage(), ex);
                }
            }
        }
        return isResult;

    }

    /**
     * Serialises the Properties into memory; store writes an empty comment line and a date comment
     * line before the entries, escaping characters outside ISO 8859-1.
     */
    private InputStream getPropertyFileAsInputStream(Properties p) throws IOException {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        BufferedOutputStream buffOs = new BufferedOutputStream(bos);

        p.store(buffOs, "");

        buffOs.flush();

        return new BufferedInputStream(new ByteArrayInputStream(bos.toByteArray()));
    }

    /**
     * Top-level matching files give their name without ".suffix"; each top-level directory
     * contributes its matching files as "dir/name". Example: dataDir/a.X and dataDir/g/b.X with
     * suffix X give "a" and "g/b".
     */
    private String[] getAvailableFiles(ExtendedFileFilter exFilter, FileFilter filter) {

        File[] files = getDataDir().listFiles(exFilter);
        ArrayList fileNames = new ArrayList();
        // listFiles returns null when dataDir cannot be listed, which becomes an empty result.
        if (files == null) {

            return new String[0];
        }
        for (int ii = 0; ii < files.length; ii++) {
			String name = files[ii].getName();
        	if (files[ii].isFile()) {
                // lastIndexOf cuts at the last ".suffix", so a name like "a.X.X" keeps "a.X".
                name = name.substring(0, name.lastIndexOf(new StringBuffer().append(".").append(exFilter.getFileExtention()).toString()));
				fileNames.add(name);
			}
			else {
				File[] childFiles = files[ii].listFiles(filter);
				if (childFiles != null) {
					for (int jj = 0; jj < childFiles.length; jj++) {
						String childName = childFiles[jj].getName();
		                childName = childName.substring(0, childName.lastIndexOf(new StringBuffer().append(".").append(filter.getFileExtention()).toString()));
                        childName = new StringBuffer().append(name).append('/').append(childName).toString();
						fileNames.add(childName);
					}
				}
				
			}
        }
        if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("getAvailableFiles returns ").append(fileNames.size()).append(" elements."));
        }

        return (String[]) fileNames.toArray(new String[0]);
    }
    
    /**
     * No cache is kept by this manager, so there is nothing to clear.
     */
    public void clearCache(String designId){
	}

    /**
     * Zips every mime resource of one design for the given server type. ITS is refused unless the
     * portal mime directory is named "portal"; the design path is checked to lie inside the mime
     * base before the directory tree is zipped.
     */
    public ZipInputStream getAllMimeResources(
            ServerType serverType,
            String designId) {

        if (serverType == IImagePersistencyManager.ITS_SERVER_TYPE
                && !getPreferredServerTypeBaseDir().getName().equalsIgnoreCase("portal")) {

            StringBuffer msg = new StringBuffer().append("Server type \"").append(serverType.toString()).append(
                    "\" is not allowed !");
            if (logger.doLog(LogLevel.ERROR)) {

                logger.error(msg.toString());
            }

            throw new IllegalStateException(msg.toString());
        }

        StringBuffer sb = new StringBuffer(128);

        new ZipOutputStream(new ByteArrayOutputStream());
        File mimeBase = null;

        if (serverType == IImagePersistencyManager.PORTAL_SERVER_TYPE
                ) {

            mimeBase = getPortalMimeDir();
            sb.append(mimeBase.getAbsolutePath());
        } else if (serverType == IImagePersistencyManager.ITS_SERVER_TYPE
                ) {

            mimeBase = getItsMimeDir();
            sb.append(mimeBase.getAbsolutePath());
        }

        sb.append(File.separator).append(FileAssistant.adjustFileSeparator(designId));

        if (mimeBase != null) {
            // Rejects a designId that resolves outside the mime base, such as "../other".
            checkInside(mimeBase, new File(sb.toString()));
        }


        // The directory tree at the built path is wrapped in a FileSystemMimeContainer and zipped
        // by DesignZipper under the design id.
        return new DesignZipper(designId).getZipInputStream(new FileSystemMimeContainer(sb.toString()).getRootNode());
    }

    MimeContainer getAllMimeResources()
    {
		// Exposes the whole mime directory, both portal and ITS parts, as one container.
		return new FileSystemMimeContainer(getMimeDir().getAbsolutePath());
    }

    /**
     * Only ITS resources can be copied; both design ids are checked to lie inside itsMimeDir
     * before the destination directory is created and the tree copied.
     */
    public void copyMimeResources(
            ServerType serverType,
            String srcDesignId,
            String destDesignId)
    {

        if (serverType != IImagePersistencyManager.ITS_SERVER_TYPE) {

            throw new CurrentlyNotImplementedException("Sorry, only ITS parts can be copied ...");
        }

        File srcItsRootDir = checkInside(getItsMimeDir(), new File(getItsMimeDir(), srcDesignId));
        File destItsRootDir = checkInside(getItsMimeDir(), new File(getItsMimeDir(), destDesignId));

        FileAssistant.createMissingDirectory(
                getItsMimeDir().getAbsolutePath(),
                destDesignId);

        try {

            copyRecursive(srcItsRootDir, destItsRootDir);
        } catch (IOException ex) {

            // IOExceptions are logged, not rethrown, so callers are not told about a partial copy;
            // IllegalStateExceptions from copyRecursive still propagate.
            logger.error("IOException caught while copying ITS resources.", ex);
        }
    }

    /**
     * Merges src into dest: directories are created as needed, existing files in dest are deleted
     * and replaced, and files present only in dest are kept.
     */
    private static void copyRecursive(File src, File dest)
            throws IOException
    {
        // A missing source is an IllegalStateException, e.g. copying from a template that has no
        // ITS directory.
        if (!src.exists()) {

            throw new IllegalStateException("src doesn't exist.");
        }

        if (src.isDirectory()) {
            if (dest.exists()) {
                if (dest.isFile()) {
                    throw new IllegalStateException(
                            new StringBuffer().append("dest \"").append(dest.getAbsolutePath()).append(
                            "\" is a file. Expected was a directory.").toString());
                }
            } else {
                if (!dest.mkdir()) {
                    throw new IllegalStateException(
                            new StringBuffer().append("Cannot create directory \"").append(dest.getAbsolutePath()).append("\".").
                            toString());
                }
            }

            File[] children = src.listFiles();
            for (int i = children.length; --i >= 0;) {

                copyRecursive(
                        children[i],
                        new File(new StringBuffer().append(dest.getAbsolutePath()).append(File.separator).append(children[i].
                        getName()).
                        toString()));
            }
        } else {
			if (dest.exists()) {
				if(!dest.delete()) {
					throw new IllegalStateException(
							new StringBuffer().append("cannot delete existing dest file (").append(
							dest.getAbsolutePath()).append(")").toString());
				}
			}
            copyFile(src, dest);
        }
    }

    /**
     * Byte-by-byte copy through buffered streams; both streams are closed in the finally block
     * even when the copy fails.
     */
    private static void copyFile(File src, File dest) throws IOException{

        InputStream is = null;
        OutputStream os = null;
        try {

            is = new BufferedInputStream(new FileInputStream(src));
            os = new BufferedOutputStream(new FileOutputStream(dest));

            int i;
            while ((i = is.read()) != -1) {


                os.write(i);
            }
            os.flush();
        } finally {

            if (is != null) {

                is.close();
            }

            if (os != null) {

                os.close();
            }
        }
    }

    /**
     * Deletes depth first so each directory is empty before its own delete; a missing path is
     * ignored. A file that cannot be deleted throws IllegalStateException and leaves the rest of
     * the tree partly deleted.
     */
    private static void deleteRecursive(File f){

        if (!f.exists()) {
            return;
        }

        if (f.isDirectory()) {

            File[] children = f.listFiles();
            for (int i = children.length; --i >= 0;) {

                deleteRecursive(children[i]);
            }
        }

        if (!f.delete()) {
            throw new IllegalStateException(
                    new StringBuffer().append("Cannot delete file ").append(f.getAbsolutePath()).toString());
        }
    }

    /**
     * Top-level listing filter: accepts every directory so getAvailableFiles can descend into it,
     * plus files ending in "." followed by the extension, compared case-sensitively.
     */
    private class ExtendedFileFilter implements FilenameFilter {

        private static final String POINT = ".";

        private String fileExtention;

        ExtendedFileFilter(String fileExtention) {
            this.fileExtention = fileExtention;
        }

        public boolean accept(File dir, String fileName) {

            File dirItem = new File(dir, fileName);
            if (dirItem.isDirectory()) {

                return true;
            }
            StringBuffer sb = new StringBuffer(256);
            sb.append(POINT).append(fileExtention);
            return fileName.endsWith(sb.toString());
        }

        String getFileExtention() {

            return fileExtention;
        }
    }

    /**
     * Inner-level filter: same suffix test, but rejects directories. Inside this class the simple
     * name FileFilter means this type, which is why ThemeResolver spells out java.io.FileFilter.
     */
    private class FileFilter implements FilenameFilter {

        private static final String POINT = ".";

        private String fileExtention;

        FileFilter(String fileExtention) {
            this.fileExtention = fileExtention;
        }

        public boolean accept(File dir, String fileName) {

            File dirItem = new File(dir, fileName);
            if (dirItem.isDirectory()) {

                return false;
            }
            StringBuffer sb = new StringBuffer(256);
            sb.append(POINT).append(fileExtention);
            return fileName.endsWith(sb.toString());
        }

        String getFileExtention() {

            return fileExtention;
        }
    }
    
    /**
     * Returns the distinct strings in natural String order; the TreeSet drops duplicates, so the
     * result may be shorter than the input.
     */
    private String[] sortStringArray(String[] strArray) {
		SortedSet ss = new TreeSet(new Comparator() {
			public int compare(Object o1, Object o2) {
				return o1.toString().compareTo(o2.toString());
			}			
		});
		for (int i = 0; i < strArray.length; i++) {
			ss.add(strArray[i]);
		}		
		return (String[]) ss.toArray(new String[0]);
    }
    
	/**
	 * File names inside a design directory in the new layout; ThemeResolver matches the same two
	 * names through its own constants.
	 */
	private static final String THEME_FILE_NAME = "theme";
	
	private static final String THEME_INFO_FILE_NAME = "themeInfo";
	
    /**
     * Turns backslashes into slashes, then slashes into the platform separator; null passes
     * through. Example: "a\b/c" becomes "a/b/c" on Unix and "a\b\c" on Windows.
     */
    private String adjustFileSeparator(String path) {

        return path == null ? path : path.replace('\\', '/').replace('/', File.separatorChar);
    }

    /**
     * Throws IllegalArgumentException if the id resolves outside dataDir; null ids are not
     * checked.
     */
    private void checkDataPath(String id) {

        if (id != null) {
            checkInside(getDataDir(), new File(getDataDir(), FileAssistant.adjustFileSeparator(id)));
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first. A separator is
     * appended to the base, so /srv/data2 is not accepted for base /srv/data, and the base itself
     * is rejected too. Example: /srv/data/../x becomes /srv/x and fails. Returns f as given, not
     * canonicalised.
     */
    private static File checkInside(File base, File f) {

        try {
            String basePath = base.getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath = basePath + File.separator;
            }
            if (!f.getCanonicalPath().startsWith(basePath)) {
                throw new IllegalArgumentException(
                        new StringBuffer().append("Path \"").append(f.getPath()).append(
                        "\" is not located below \"").append(base.getPath()).append("\".").toString());
            }
        } catch (IOException ex) {
            // getCanonicalPath can fail on I/O; that is reported as PersistencyManagerException
            // rather than as a rejected path.
            throw new PersistencyManagerException(ex.getMessage(), ex);
        }
        return f;
    }
}
