/*
 * Reads the transport application's settings from a configuration passed by the framework,
 * validates and parses them once, and keeps the results in one synchronized map that most getters
 * read. The constructor registers the object with the configuration service. updateConfiguration
 * then creates the export, import, temp and, when configured, report directories. It also splits
 * comma-separated lists into sets, maps text levels to numbers and falls back to defaults on
 * missing or invalid input. All parsed values are put into the map inside one synchronized block,
 * and the getters, the protected-object check and the parameter listing read that map, so their
 * results reflect the latest completed update.
 */
package com.torberel.portal.transport.app;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.Logger;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements both the framework's configurable callback and the application's read interface; the
 * same instance is written by updateConfiguration and read by transport code, so nearly all shared
 * state lives in basicOptions.
 */
public class TransportApplicationConfiguration implements IConfigurable,
		ITransportApplicationConfiguration {

	private static final String CLASSNAME = TransportApplicationConfiguration.class
			.getName();
	private static ILogger logger = Logger
			.getLogger(TransportApplicationConfiguration.class.getName());

	/**
	 * Placeholders kept literally in the default directory values; this class contains no code
	 * that expands them, so the default strings go to getProperty and then to File as written.
	 */
	private static final String _TEMP = "${Pcd.Temp}";
	private static final String _SHARE = "${Pcd.Share}";
	/**
	 * Platform separator, so the default export root is the share placeholder, the separator and
	 * Export, with a backslash on Windows and a slash elsewhere.
	 */
	private static final char _SEP = java.io.File.separatorChar;

	/**
	 * Each key constant names a configuration property, and its DEFAULT_ partner is the value used
	 * when getProperty finds none; the same key is reused as the entry name in basicOptions.
	 */
	public static final String EXPORT_ROOT_DIR = "Pcd.TransportApplication.ExportRootDir";
	public static final String DEFAULT_EXPORT_ROOT_DIR = _SHARE + _SEP
			+ "Export";

	public static final String IMPORT_ROOT_DIR = "Pcd.TransportApplication.ImportRootDir";
	public static final String DEFAULT_IMPORT_ROOT_DIR = _SHARE + _SEP
			+ "Import";

	public static final String TEMP_DIR = "Pcd.TransportApplication.TempDir";
	public static final String DEFAULT_TEMP_DIR = _TEMP + _SEP + "transport";

	public static final String CLEAN_TEMP_DIR = "Pcd.TransportApplication.CleanTempDir";
	public static final String DEFAULT_CLEAN_TEMP_DIR = "true";

	public static final String EXPORT_EXCLUDE_SYSTEM_OBJECTS = "Pcd.TransportApplication.Export.ExcludeSystemObjects";
	public static final String DEFAULT_EXPORT_EXCLUDE_SYSTEM_OBJECTS = "true";

	public static final String EXPORT_EXCLUDE_OBJECT_TYPES = "Pcd.TransportApplication.Export.ExcludeObjectTypes";
	/**
	 * An empty default means no types are excluded, because tokenizing an empty string yields no
	 * tokens and the derived set stays empty.
	 */
	public static final String DEFAULT_EXPORT_EXCLUDE_OBJECT_TYPES = "";
	/** Transient, used to keep a Set extracted from assigned value of EXPORT_EXCLUDE_OBJECT_TYPES ServConfigParam. */
	public static final String EXPORT_EXCLUDE_OBJECT_TYPES_SET = "ExcludeObjectTypesSet";

	public static final String EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING = "Pcd.TransportApplication.Export.ExcludeObjectTypesAfterRuleProcessing";
	public static final String DEFAULT_EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING = "";
	/**
	 * Transient, used to keep a Set extracted from assigned value of
	 * EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING ServConfigParam.
	 */
	public static final String EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING_SET = "ExcludeObjectTypesAfterRuleProcessingSet";

	/**
	 * Stored as raw text and split again on each getProtectedNamespaces call; entries are matched
	 * as id prefixes in isProtectedObject.
	 */
	public static final String PROTECTED_NAMESPACES = "Pcd.TransportApplication.ProtectedNamespaces";
	public static final String DEFAULT_PROTECTED_NAMESPACES = "com.sap.portal, com.sap.km, com.sap.netweaver.bc";

	public static final String PROTECTED_URLPATTERNS_DEFAULT = "Pcd.TransportApplication.ProtectedUrlPatterns.Default";
	public static final String DEFAULT_PROTECTED_URLPATTERNS_DEFAULT = "pcd:portal_content/themes/sap_*";

	/**
	 * Has no DEFAULT_ partner; updateConfiguration reads it with an empty default, so only the
	 * default patterns apply unless it is set.
	 */
	public static final String PROTECTED_URLPATTERNS_CUSTOM = "Pcd.TransportApplication.ProtectedUrlPatterns.Custom";
	/**
	 * Private map key for the merged default and custom URL patterns; it is not a configuration
	 * property, so getProperty never supplies it and getConfigurationParameters does not list it.
	 */
	private static final String ALL_PROTECTED_URLPATTERNS_SET = "AllProtectedUrlPatternsSet";

	/**
	 * Accepts None, Error or All in any case; any other text keeps
	 * ITransportStatus.DEFAULT_STATUS_DETAIL_LEVEL.
	 */
	public static final String PARAM_STATUS_DETAIL_LEVEL = "Pcd.TransportApplication.StatusDetailLevel";

	public static final String PROCESS_REPORT_DIR = "Pcd.TransportApplication.ProcessReportDir";
	/**
	 * Folder name appended to the temp dir when no report dir is configured.
	 */
	public static final String REL_DEFAULT_PROCESS_REPORT_DIR = "reports";
	public static final String PROCESS_REPORT_CLEANUP_INTERVAL = "Pcd.TransportApplication.ProcessReportCleanupInterval";
	/**
	 * Used when the interval is missing, empty, not an integer or not positive.
	 */
	public static final int DEFAULT_PROCESS_REPORT_CLEANUP_INTERVAL = 2;

	public static final String DC_MAPPING_IMPORT_ENABLED = "Pcd.TransportApplication.Import.DcMappingGenerationEnabled";
	/**
	 * Import mapping is on by default while export mapping is off; these defaults are also the
	 * fallback in the two is...Enabled getters.
	 */
	public static final Boolean DEFAULT_DC_MAPPING_IMPORT_ENABLED = Boolean.TRUE;

	public static final String DC_MAPPING_EXPORT_ENABLED = "Pcd.TransportApplication.Export.DcMappingGenerationEnabled";
	public static final Boolean DEFAULT_DC_MAPPING_EXPORT_ENABLED = Boolean.FALSE;

	public static final String DC_MAPPING_EXPORT_VENDORS = "Pcd.TransportApplication.Export.DcMappingAllowedVendors";
	/**
	 * Vendors and names have no default; they are stored only when configured, and their getters
	 * return null otherwise.
	 */
	public static final String DC_MAPPING_EXPORT_NAMES = "Pcd.TransportApplication.Export.DcMappingAllowedNames";

	public final static String CONFIGPARAM_SERVICEUSERID = "Pcd.Gl.SystemUserName"; //$NON-NLS-1$
	public final static String DEFAULT_SERVICEUSERID = "pcd_service"; //$NON-NLS-1$

	/**
	 * Reassigned at the end of each updateConfiguration outside the basicOptions lock; it is not
	 * in the map, so neither fillInParameters nor getConfigurationParameters includes it.
	 */
	private String serviceUserId = DEFAULT_SERVICEUSERID;

	/**
	 * Keeps various basic configuration options.
	 */
	private Map<String, Object> basicOptions = new Hashtable<String, Object>();

	/**
	 * Constructor. Registers the component as Configurable service.
	 * 
	 * @param configService Configuration service, with which the component will
	 *        register.
	 */
	public TransportApplicationConfiguration(IConfigurationService configService) {
		// The instance is handed to the service from inside the constructor; basicOptions already
		// exists by then because field initialisers run before the constructor body.
		configService.register(this);
	}

	public String getName() {
		return "Transport Application";
	}

	/*
	 * The framework passes available configuration parameters to this method.
	 */
	final public void updateConfiguration(IConfiguration aConfiguration) {
		// Create frequently used paramters in the initilisation phase of the
		// application
		String exportRootDir = aConfiguration.getProperty(
				EXPORT_ROOT_DIR, DEFAULT_EXPORT_ROOT_DIR);
		// Each directory is created together with any missing parents. If creation fails, the
		// method throws IllegalArgumentException before basicOptions is touched, so the previous
		// settings stay in effect, though directories created earlier in this call remain.
		File file = new File(exportRootDir);
		if (file.exists() == false) {
			if (file.mkdirs() == false) {
				logger.severe("Failed to create export root dir.");
				throw new IllegalArgumentException(
						"Failed to create export root dir.");
			} else {
				if (logger.isDebug()) {
					logger.debug("updateConfiguration: Created export root dir "
							+ exportRootDir);
				}
			}
		}

		String importRootDir = aConfiguration.getProperty(
				IMPORT_ROOT_DIR, DEFAULT_IMPORT_ROOT_DIR);
		file = new File(importRootDir);
		if (file.exists() == false) {
			if (file.mkdirs() == false) {
				logger.severe("Failed to create import root dir.");
				throw new IllegalArgumentException(
						"Failed to create import root dir.");
			} else {
				if (logger.isDebug()) {
					logger.debug("updateConfiguration: Created import root dir "
							+ importRootDir);
				}
			}
		}

		String tempDir = aConfiguration.getProperty(TEMP_DIR,
				DEFAULT_TEMP_DIR);
		file = new File(tempDir);
		if (file.exists() == false) {
			if (file.mkdirs() == false) {
				logger.severe("Failed to create export temp dir.");
				throw new IllegalArgumentException(
						"Failed to create export temp dir.");
			} else {
				if (logger.isDebug()) {
					logger.debug("updateConfiguration: Created export temp dir "
							+ tempDir);
				}
			}
		}

		//
		// Resolve other configuration parameters that need additional parsing so that they can be used directly
		//

		String cleanTempDirProperty = aConfiguration.getProperty(
				CLEAN_TEMP_DIR, DEFAULT_CLEAN_TEMP_DIR);
		// Boolean.valueOf yields true only for the text true in any case, with no trimming, so "
		// true" or yes gives false.
		Boolean cleanTempDir = Boolean.valueOf(cleanTempDirProperty);

		String excludeSystemObjectsProperty = aConfiguration.getProperty(
				EXPORT_EXCLUDE_SYSTEM_OBJECTS,
				DEFAULT_EXPORT_EXCLUDE_SYSTEM_OBJECTS);
		Boolean excludeSystemObjects = Boolean.valueOf(excludeSystemObjectsProperty);

		String excludeObjectTypes = aConfiguration.getProperty(
				EXPORT_EXCLUDE_OBJECT_TYPES,
				DEFAULT_EXPORT_EXCLUDE_OBJECT_TYPES);
		// extract values into set
		Set excludeObjectTypesSet = new HashSet();
		// StringTokenizer skips empty fields between adjacent commas but keeps whitespace-only
		// ones. So "a,,b" gives {a, b}, while "a, ,b" gives {a, "", b} after trimming; duplicates
		// collapse in the set.
		StringTokenizer st = new StringTokenizer(excludeObjectTypes, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			excludeObjectTypesSet.add(token);
		}

		String excludeObjectTypesAfterRuleProcessing = aConfiguration.getProperty(
				EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING,
				DEFAULT_EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING);
		// Starts from a copy of the first set, so this set is a superset. With ExcludeObjectTypes
		// "A,B" and this property "C" it becomes {A, B, C}, while the raw string stored for this
		// property stays "C".
		Set excludeObjectTypesAfterRuleProcessingSet = new HashSet(
				excludeObjectTypesSet); // keep all type from ExportExcludeObjectTypesSet
		st = new StringTokenizer(excludeObjectTypesAfterRuleProcessing, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			excludeObjectTypesAfterRuleProcessingSet.add(token);
		}

		String protectedNamespaces = aConfiguration.getProperty(
				PROTECTED_NAMESPACES, DEFAULT_PROTECTED_NAMESPACES);

		String protectedUrlPatternsDefault = aConfiguration.getProperty(
				PROTECTED_URLPATTERNS_DEFAULT,
				DEFAULT_PROTECTED_URLPATTERNS_DEFAULT);
		String protectedUrlPatternsCustom = aConfiguration.getProperty(
				PROTECTED_URLPATTERNS_CUSTOM, "");

		// Merge all protected URL patterns into a single Set
		Set allProtectedUrlPatternsSet = new HashSet();
		// Default and custom patterns are merged into one set, so a pattern listed in both appears
		// once, and isProtectedObject visits them in no defined order.
		st = new StringTokenizer(protectedUrlPatternsDefault, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			allProtectedUrlPatternsSet.add(token);
		}
		st = new StringTokenizer(protectedUrlPatternsCustom, ",");
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			allProtectedUrlPatternsSet.add(token);
		}

		// detail levels: 1 = None, 2 = Error, 3 = All
		String statusDetailLevelString = aConfiguration.getProperty(
				PARAM_STATUS_DETAIL_LEVEL);
		// Unrecognised text or a missing property leaves the default; the text is not trimmed, so
		// "All " is not recognised.
		int statusDetailLevel = ITransportStatus.DEFAULT_STATUS_DETAIL_LEVEL;
		if (statusDetailLevelString != null) {
			if ("None".equalsIgnoreCase(statusDetailLevelString)) {
				statusDetailLevel = ITransportStatus.STATUS_DETAIL_LEVEL_NONE;
			} else if ("Error".equalsIgnoreCase(statusDetailLevelString)) {
				statusDetailLevel = ITransportStatus.STATUS_DETAIL_LEVEL_ERROR;
			} else if ("All".equalsIgnoreCase(statusDetailLevelString)) {
				statusDetailLevel = ITransportStatus.STATUS_DETAIL_LEVEL_ALL;
			}
		}

		String processReportDir = aConfiguration.getProperty(
				PROCESS_REPORT_DIR);
		// Only an explicitly configured report dir is created here; the derived default, tempDir
		// plus separator plus reports, is just a path string and this method does not create it.
		if (processReportDir == null) {
			// use report directory below temp dir
			processReportDir = tempDir + _SEP + REL_DEFAULT_PROCESS_REPORT_DIR;
		} else {
			file = new File(processReportDir);
			if (file.exists() == false) {
				if (file.mkdirs() == false) {
					logger.severe("Failed to create transport report dir.");
					throw new IllegalArgumentException(
							"Failed to create transport report dir.");
				} else {
					if (logger.isDebug()) {
						logger.debug("updateConfiguration: Created transport report dir "
								+ processReportDir);
					}
				}
			}
		}

		String processReportCleanupIntervalStr = aConfiguration.getProperty(
				PROCESS_REPORT_CLEANUP_INTERVAL);
		// Starts at 0 so that a NumberFormatException leaves a non-positive value, which the check
		// below replaces. "abc" and "-3" both become 2, "7" stays 7, and a missing or empty value
		// gives 2 without a warning.
		int processReportCleanupInterval = 0;
		if (processReportCleanupIntervalStr == null
				|| ("".equals(processReportCleanupIntervalStr))) {
			// not specified, use default
			processReportCleanupInterval = DEFAULT_PROCESS_REPORT_CLEANUP_INTERVAL;
		} else {
			try {
				processReportCleanupInterval = Integer.parseInt(processReportCleanupIntervalStr);
			} catch (NumberFormatException ex) {
				// not parse-able int, will be replaced by default value below
			}
			if (processReportCleanupInterval <= 0) {
				// invalid value
				logger.warning("updateConfiguration(): invalid parameter "+PROCESS_REPORT_CLEANUP_INTERVAL+": "+processReportCleanupIntervalStr+" must be positive integer. Using default value "+DEFAULT_PROCESS_REPORT_CLEANUP_INTERVAL);
				processReportCleanupInterval = DEFAULT_PROCESS_REPORT_CLEANUP_INTERVAL;
			}
		}

		String dcMappingImportEnabledProperty = aConfiguration.getProperty(
				DC_MAPPING_IMPORT_ENABLED);
		Boolean dcMappingImportEnabled = DEFAULT_DC_MAPPING_IMPORT_ENABLED;
		if (dcMappingImportEnabledProperty != null) {
			// Unlike the temp-dir flag, these flags are trimmed, so " true " enables mapping; any
			// other non-null text disables it even though the import default is true.
			dcMappingImportEnabled = Boolean.valueOf(dcMappingImportEnabledProperty.trim());
		}

		String dcMappingExportEnabledProperty = aConfiguration.getProperty(
				DC_MAPPING_EXPORT_ENABLED);
		Boolean dcMappingExportEnabled = DEFAULT_DC_MAPPING_EXPORT_ENABLED;
		if (dcMappingExportEnabledProperty != null) {
			dcMappingExportEnabled = Boolean.valueOf(dcMappingExportEnabledProperty.trim());
		}

		// May be null; kept as raw comma-separated text and not split here.
		String dcMappingVendors = aConfiguration.getProperty(
				DC_MAPPING_EXPORT_VENDORS);

		String dcMappingNames = aConfiguration.getProperty(
				DC_MAPPING_EXPORT_NAMES);

		// All entries are written under one lock, so fillInParameters, which copies the map under
		// the same lock, never sees a mix of old and new values. The single-key getters lock per
		// key, so a caller combining several getters can still see values from two updates.
		synchronized (basicOptions) {
			basicOptions.put(EXPORT_ROOT_DIR, exportRootDir);
			basicOptions.put(IMPORT_ROOT_DIR, importRootDir);
			basicOptions.put(TEMP_DIR, tempDir);
			basicOptions.put(CLEAN_TEMP_DIR, cleanTempDir);
			basicOptions.put(EXPORT_EXCLUDE_SYSTEM_OBJECTS, excludeSystemObjects);
			basicOptions.put(EXPORT_EXCLUDE_OBJECT_TYPES, excludeObjectTypes);
			basicOptions.put(EXPORT_EXCLUDE_OBJECT_TYPES_SET,
					excludeObjectTypesSet);
			basicOptions.put(EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING,
					excludeObjectTypesAfterRuleProcessing);
			basicOptions.put(EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING_SET,
					excludeObjectTypesAfterRuleProcessingSet);
			basicOptions.put(PROTECTED_NAMESPACES, protectedNamespaces);
			basicOptions.put(PROTECTED_URLPATTERNS_DEFAULT,
					protectedUrlPatternsDefault);
			basicOptions.put(PROTECTED_URLPATTERNS_CUSTOM,
					protectedUrlPatternsCustom);
			basicOptions.put(ALL_PROTECTED_URLPATTERNS_SET,
					allProtectedUrlPatternsSet);
			basicOptions.put(PARAM_STATUS_DETAIL_LEVEL, new Integer(
					statusDetailLevel));
			basicOptions.put(PROCESS_REPORT_DIR, processReportDir);
			basicOptions.put(PROCESS_REPORT_CLEANUP_INTERVAL, new Integer(
					processReportCleanupInterval));

			basicOptions.put(DC_MAPPING_IMPORT_ENABLED,
					dcMappingImportEnabled);

			basicOptions.put(DC_MAPPING_EXPORT_ENABLED,
					dcMappingExportEnabled);

			// Hashtable rejects null values, hence the guards; since keys are never removed, a
			// vendor or name list from an earlier update stays in place when a later configuration
			// omits it.
			if (dcMappingVendors != null) {
				basicOptions.put(DC_MAPPING_EXPORT_VENDORS,
						dcMappingVendors);
			}
			if (dcMappingNames != null) {
				basicOptions.put(DC_MAPPING_EXPORT_NAMES, dcMappingNames);
			}
		}

		// Assigned after the map update and outside its lock, so for a short time readers may see
		// new map values together with the previous service user id.
		serviceUserId = aConfiguration.getProperty(CONFIGPARAM_SERVICEUSERID, DEFAULT_SERVICEUSERID);
	}

	/**
	 * @return Returns the temp dir configured for the application.
	 */
	public String getTempDir() {
		String s;
		// Reads under the map's monitor, the same lock updateConfiguration holds while writing, so
		// a read waits until a running update has finished its puts.
		synchronized (basicOptions) {
			s = (String) basicOptions.get(TEMP_DIR);
		}
		return s;
	}

	/**
	 * @return Base directory where transport reports will be placed.
	 */
	private String getProcessReportDir() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(PROCESS_REPORT_DIR);
		}
		return s;
	}

	/**
	 * @return Returns the process report cleanup interval configured for the application.
	 */
	private Integer getProcessReportCleanupInterval() {
		Integer i;
		synchronized (basicOptions) {
			i = (Integer) basicOptions.get(PROCESS_REPORT_CLEANUP_INTERVAL);
		}
		return i;
	}

	/**
	 * @return true if system objects must be excluded from the export.
	 */
	public boolean isExcludeSystemObjects() {
		// The initial default is overwritten by the map lookup, so the result comes from the
		// Boolean stored by updateConfiguration.
		Boolean excludeSystemObjects = Boolean.valueOf(DEFAULT_EXPORT_EXCLUDE_SYSTEM_OBJECTS);
		synchronized (basicOptions) {
			excludeSystemObjects = (Boolean) basicOptions.get(EXPORT_EXCLUDE_SYSTEM_OBJECTS);
		}
		return excludeSystemObjects;
	}

	/**
	 * @return a comma separated list of object types that must not be exported.
	 */
	private String getExcludeObjectTypesString() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(EXPORT_EXCLUDE_OBJECT_TYPES);
		}
		return s;
	}

	/**
	 * @return a comma separated list of object types that must not be exported after rule processing.
	 */
	private String getExcludeObjectTypesAfterRuleProcessingString() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING);
		}
		return s;
	}

	/**
	 * @return a comma separated list of namespaces which are protected against modifications.
	 */
	private String getProtectedNamespacesString() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(PROTECTED_NAMESPACES);
		}
		return s;
	}

	/**
	 * @return a comma separated list of default URL patterns which are protected against modifications.
	 */
	private String getDefaultProtectedUrlPatterns() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(PROTECTED_URLPATTERNS_DEFAULT);
		}
		return s;
	}

	/**
	 * @return a comma separated list of custom URL patterns which are protected against modifications.
	 */
	private String getCustomProtectedUrlPatterns() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(PROTECTED_URLPATTERNS_CUSTOM);
		}
		return s;
	}

	/**
	 * @return a Set of all URL patterns (default and custom) which are protected against modifications.
	 */
	public Set getAllProtectedUrlPatternsSet() {
		Set set;
		synchronized (basicOptions) {
			set = (Set) basicOptions.get(ALL_PROTECTED_URLPATTERNS_SET);
		}
		return set;
	}

	/**
	 * @return the detail level for detailed status collectors
	 */
	private int getStatusDetailLevel() {
		Integer value = null;
		synchronized (basicOptions) {
			value = (Integer) basicOptions.get(PARAM_STATUS_DETAIL_LEVEL);
		}
		// Falls back to the default level when no update has stored a value yet.
		if (value != null) {
			return value.intValue();
		}
		return ITransportStatus.DEFAULT_STATUS_DETAIL_LEVEL;
	}

	/**
	 * @return the string identifying the status detail level
	 */
	private String getStatusDetailLevelString() {
		int intVal = getStatusDetailLevel();
		// Maps the stored number back to the word accepted in configuration; any other number is
		// shown as Unknown followed by the number.
		switch (intVal) {
			case ITransportStatus.STATUS_DETAIL_LEVEL_NONE:
				return "None";
			case ITransportStatus.STATUS_DETAIL_LEVEL_ERROR:
				return "Error";
			case ITransportStatus.STATUS_DETAIL_LEVEL_ALL:
				return "All";
		}
		return "Unknown: " + intVal;
	}

	/**
	 * @return the array of protected namespaces.
	 */
	public String[] getProtectedNamespaces() {
		String protectedNamespacesString = getProtectedNamespacesString();
		// The string is split on every call; countTokens sizes the array before the loop consumes
		// the tokens, so "a, b" yields [a, b] and an empty string an empty array.
		StringTokenizer st = new StringTokenizer(protectedNamespacesString, ",");
		String[] result = new String[st.countTokens()];
		int i = 0;
		while (st.hasMoreTokens()) {
			String token = st.nextToken().trim();
			result[i] = token;
			i++;
		}
		return result;
	}

	/**
	 * @return Returns false if export/import of COD should not clean the
	 *         temporary directory before doing the import or export action.
	 */
	public boolean isCleanTempDir() {
		// The map value replaces the default before unboxing, so the result reflects the stored
		// flag.
		Boolean cleanTempDir = Boolean.valueOf(DEFAULT_CLEAN_TEMP_DIR);
		synchronized (basicOptions) {
			cleanTempDir = (Boolean) basicOptions.get(CLEAN_TEMP_DIR);
		}
		return cleanTempDir.booleanValue();
	}

	public List getConfigurationParameters() {
		// Lists the configuration-backed settings as name and text pairs in a fixed order. Flags
		// appear as true or false, the detail level as its word and the interval in decimal, with
		// absent vendor or name lists as empty strings; the derived sets and the service user id
		// are left out.
		List configParams = new Vector(11);

		configParams.add(new Parameter(EXPORT_ROOT_DIR, getExportRootDir()));
		configParams.add(new Parameter(IMPORT_ROOT_DIR, getImportRootDir()));
		configParams.add(new Parameter(TEMP_DIR, getTempDir()));
		configParams.add(new Parameter(CLEAN_TEMP_DIR, isCleanTempDir() ? "true" : "false"));
		configParams.add(new Parameter(EXPORT_EXCLUDE_SYSTEM_OBJECTS, isExcludeSystemObjects() ? "true" : "false"));
		configParams.add(new Parameter(EXPORT_EXCLUDE_OBJECT_TYPES, getExcludeObjectTypesString()));
		configParams.add(new Parameter(EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING, getExcludeObjectTypesAfterRuleProcessingString()));
		configParams.add(new Parameter(PROTECTED_NAMESPACES, getProtectedNamespacesString()));
		configParams.add(new Parameter(PROTECTED_URLPATTERNS_DEFAULT, getDefaultProtectedUrlPatterns()));
		configParams.add(new Parameter(PROTECTED_URLPATTERNS_CUSTOM, getCustomProtectedUrlPatterns()));
		configParams.add(new Parameter(PARAM_STATUS_DETAIL_LEVEL, getStatusDetailLevelString()));
		configParams.add(new Parameter(PROCESS_REPORT_DIR, getProcessReportDir()));
		configParams.add(new Parameter(PROCESS_REPORT_CLEANUP_INTERVAL, getProcessReportCleanupInterval().toString()));

		configParams.add(new Parameter(DC_MAPPING_IMPORT_ENABLED, isDcMappingImportEnabled() ? "true" : "false"));
		configParams.add(new Parameter(DC_MAPPING_EXPORT_ENABLED, isDcMappingExportEnabled() ? "true" : "false"));

		String paramValue = getDcMappingVendors();
		configParams.add(new Parameter(DC_MAPPING_EXPORT_VENDORS, paramValue != null ? paramValue : ""));

		paramValue = getDcMappingNames();
		configParams.add(new Parameter(DC_MAPPING_EXPORT_NAMES, paramValue != null ? paramValue : ""));

		return configParams;
	}

	/**
	 * @return Returns the configured comma separated list of DC names allowed for DC mapping, or null if not configured.
	 */
	public String getDcMappingNames() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(DC_MAPPING_EXPORT_NAMES);
		}
		return s;
	}

	/**
	 * @return Returns the configured comma separated list of vendors allowed for DC mapping, or null if not configured.
	 */
	public String getDcMappingVendors() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(DC_MAPPING_EXPORT_VENDORS);
		}
		return s;
	}

	/**
	 * @return the Export Root dir
	 */
	public String getExportRootDir() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(EXPORT_ROOT_DIR);
		}
		return s;
	}

	/**
	 * @return the Import Root dir
	 */
	public String getImportRootDir() {
		String s;
		synchronized (basicOptions) {
			s = (String) basicOptions.get(IMPORT_ROOT_DIR);
		}
		return s;
	}

	/**
	 * @return true if DC mapping generation is enabled for export.
	 */
	public boolean isDcMappingExportEnabled() {
		Boolean dcMappingEnabled = null;
		synchronized (basicOptions) {
			dcMappingEnabled = (Boolean) basicOptions.get(DC_MAPPING_EXPORT_ENABLED);
		}
		if (dcMappingEnabled == null) {
			dcMappingEnabled = DEFAULT_DC_MAPPING_EXPORT_ENABLED;
		}

		return dcMappingEnabled.booleanValue();
	}

	/**
	 * @return true if DC mapping generation is enabled for import.
	 */
	public boolean isDcMappingImportEnabled() {
		Boolean dcMappingEnabled = null;
		synchronized (basicOptions) {
			dcMappingEnabled = (Boolean) basicOptions.get(DC_MAPPING_IMPORT_ENABLED);
		}
		if (dcMappingEnabled == null) {
			dcMappingEnabled = DEFAULT_DC_MAPPING_IMPORT_ENABLED;
		}
		return dcMappingEnabled.booleanValue();
	}

	public boolean isExcludedObjectType(String anObjectType) {
		Set excludedObjectTypesSet = null;
		synchronized (basicOptions) {
			excludedObjectTypesSet = (Set) basicOptions.get(EXPORT_EXCLUDE_OBJECT_TYPES_SET);
		}
		// Exact, case-sensitive membership in the set parsed from ExcludeObjectTypes; false when
		// no set has been stored.
		return (excludedObjectTypesSet != null
				&& excludedObjectTypesSet.contains(anObjectType));
	}

	public boolean isExcludedObjectTypeAfterRuleProcessing(String anObjectType) {
		Set excludedObjectTypesSet = null;
		synchronized (basicOptions) {
			excludedObjectTypesSet = (Set) basicOptions.get(EXPORT_EXCLUDE_OBJECT_TYPES_AFTER_RULEPROCESSING_SET);
		}
		// Uses the superset built in updateConfiguration, so a type excluded before rule
		// processing is excluded here too.
		return (excludedObjectTypesSet != null && excludedObjectTypesSet.contains(anObjectType));
	}

	/**
	 * Check if given URL if part of the protected namespaces which is excluded from export/import.
	 * 
	 * @param anObjectUrl URL of the object to check.
	 * @return true if the object url is protected or not.
	 */
	public boolean isProtectedObject(String anObjectUrl) {
		// Only pcd URLs are checked; a URL with any other scheme is never protected.
		if (anObjectUrl.startsWith("pcd:") == false) {
			return false;
		}

		// check if the objects id is in the protected namespaces
		String[] protectedNamespaces = getProtectedNamespaces();
		if (protectedNamespaces != null) {
			// Namespaces are compared with the atomic name extracted by TransportProcessorUtils,
			// not with the whole URL, by plain prefix matching, so namespace a.b also matches
			// a.bc.
			String objectId = TransportProcessorUtils.extractAtomicNameFromURL(anObjectUrl);

			for (int i = 0; i < protectedNamespaces.length; i++) {
				if (objectId.startsWith(protectedNamespaces[i])) {
					// One hard-coded sub-namespace prefix is exempt from the namespace rule,
					// though the URL patterns below can still protect such objects.
					if (objectId.startsWith("com.sap.portal.pdk") == false) {
						return true;
					}
				}
			}
		}

		// check if the object url matches one of the wildcard patterns
		Set protectedUrlPatterns = getAllProtectedUrlPatternsSet();
		if (protectedUrlPatterns != null) {
			Iterator it = protectedUrlPatterns.iterator();
			while (it.hasNext()) {
				String urlPattern = (String) it.next();
				// Patterns are matched against the full URL, and the first match returns true.
				if (TransportProcessorUtils.matchWildcardPattern(anObjectUrl, urlPattern)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * @return the configured service user id.
	 */
	protected String getServiceUserId() {
		return serviceUserId;
	}

	void fillInParameters(Map<String, Object> aMap) {
		synchronized (basicOptions) {
			// Copies every entry into the caller's map while holding the lock, including the
			// derived sets and the private merged pattern set. The caller gets a consistent
			// snapshot of one update, and it receives the same set instances rather than copies.
			aMap.putAll(basicOptions);
		}
	}

}
