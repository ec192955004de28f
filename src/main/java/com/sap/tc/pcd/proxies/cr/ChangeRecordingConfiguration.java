/*
 * Holds the PCD change recording settings and answers whether a name is recorded. Every setting is
 * read in updateConfiguration; the constructor only registers with the configuration service, so
 * fields keep Java defaults (false, null) until the first update. Location lists are parsed from
 * comma-separated text into sorted sets, and included and excluded locations are merged into a map
 * from PCD name to a recorded flag, which isRecorded searches from a name up through its
 * ancestors. getConfigurationParameters reports values back as text, and toggling the active flag
 * registers or unregisters the recorded transaction handle with the transaction handle factory.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration;
import com.sap.tc.logging.Severity;
import com.sap.tc.pcd.proxies.um.PortalPrincipalFactory;
import com.sap.tc.pcd.srv.PcdService;
import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.IPcdNameFactory;
import com.torberel.portal.pcd.gl.PcdNameFactory;
import com.torberel.portal.pcd.gl.cr.RecordedTransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

public class ChangeRecordingConfiguration implements IPcdChangeRecordingConfiguration, IConfigurable {
    /**
     * The key of the configuration property "is Change Recording active"
     */
    public static final String PROP_IS_CHANGE_RECORDING_ACTIVE_KEY = "Pcd.ChangeRecording.isChangeRecordingActive";
    /**
     * The default value of the configuration key "is Change Recording active" if
     * the config is not set.
     */
    public static final String PROP_IS_CHANGE_RECORDING_ACTIVE_DEFAULT_VALUE = "false";
    /**
     * The key of the configuration property "is Change Recording locking
     * enabled"
     */
    public static final String PROP_IS_CR_LOCKING_ENABLED_KEY = "Pcd.ChangeRecording.isCrLockingEnabled";
    /**
     * The default value of the configuration key "is Change Recording locking
     * enabled" if the config is not set.
     */
    public static final String PROP_IS_CR_LOCKING_ENABLED_DEFAULT_VALUE = "true";
    /**
     * The key of the configuration property "is recording of imports enabled"
     */
    public static final String PROP_IS_RECORDING_OF_IMPORTS_ENABLED_KEY = "Pcd.ChangeRecording.isRecordingOfImportsEnabled";
    /**
     * The default value of the configuration key "is recording of imports
     * enabled" if the config is not set.
     */
    public static final String PROP_IS_RECORDING_OF_IMPORTS_DEFAULT_VALUE = "true";
    /**
     * The key of the configuration property "excluded namespaces"
     */
    public static final String PROP_CR_EXCLUDED_NAMESPACES_KEY = "Pcd.ChangeRecording.excludedNamespaces";
    /**
     * The default value of the configuration key "excluded namespaces"
     */
    public static final String PROP_CR_EXCLUDED_NAMESPACES_VALUE = "com.sap.portal,com.sap.pct";
    /**
     * The key of the configuration property "excluded locations"
     */
    public static final String PROP_CR_EXCLUDED_LOCATIONS_KEY = "Pcd.ChangeRecording.excludedLocations";
    /**
     * The default value of the configuration key "excluded locations"
     */
    public static final String PROP_CR_EXCLUDED_LOCATIONS_VALUE = "portal_content/recorded/not_recorded";
    /**
     * The key of the configuration property "included locations"
     */
    public static final String PROP_CR_INCLUDED_LOCATIONS_KEY = "Pcd.ChangeRecording.includedLocations";
    /**
     * The default value of the configuration key "included locations"
     */
    public static final String PROP_CR_INCLUDED_LOCATIONS_VALUE = "portal_content/recorded";
    /**
     * The key of the configuration property "system locations"
     */
    public static final String PROP_CR_SYSTEM_LOCATIONS_KEY = "Pcd.ChangeRecording.systemLocations";
    /**
     * The default value of the configuration key "system locations"
     */
    public static final String PROP_CR_SYSTEM_LOCATIONS_VALUE = "";
    /**
     * The key of the configuration property "export explicit dependencies"
     */
    public static final String PROP_EXPORT_EXPLICIT_DEPENDENCIES_KEY = "Pcd.ChangeRecording.exportExplicitDependencies";
    /**
     * The default value of the configuration key "export explicit dependencies"
     */
    public static final String PROP_EXPORT_EXPLICIT_DEPENDENCIES_VALUE = "true";
    /**
     * The key of the configuration property "is use default user enabled"
     */
    public static final String PROP_IS_USE_DEFAULT_USER_ENABLED_KEY = "Pcd.ChangeRecording.isUseDefaultUserEnabled";
    /**
     * The default value of the configuration key "is use default user enabled"
     */
    public static final String PROP_IS_USE_DEFAULT_USER_ENABLED_VALUE = "false";
    /**
     * The key of the configuration property "Change recording default user id"
     */
    public static final String PROP_CHANGE_RECORDING_DEFAULT_USER_KEY = "Pcd.ChangeRecording.defaultUserId";
    /**
     * The default value of the configuration key "Change Recording default user
     * id"
     */
    public static final String PROP_CHANGE_RECORDING_DEFAULT_USER_VALUE = "";

    private boolean isChangeRecordingActive;
    private boolean isCrLockingEnabled;
    private boolean isRecordingOfImportsEnabled;
    private boolean isUseDefaultUserEnabled;
    private boolean exportExplicitDependencies;
    private String defaultUserId;
    /**
     * Prefixes tested by isOmmitedByPrefix against the last name component only.
     */
    private Set<String> excludedNamespaces;
    private Set<String> excludedLocations;
    private Set<String> includedLocations;
    /**
     * Parsed and reported through the getter and parameters, but never entered into locationsMap,
     * so it has no effect on isRecorded.
     */
    private Set<String> systemLocations;
    /**
     * Included locations map to TRUE and excluded ones to FALSE; replaced by a freshly built map
     * on each update rather than changed in place.
     */
    private Map<Name, Boolean> locationsMap;

    /**
     * Creates new instance of Change Recording configuration, which is
     * registered in the given service.
     * 
     * @param configService
     *            configuration service
     */
    public ChangeRecordingConfiguration(IConfigurationService configService) {
        configService.register(this);
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
     */
    public List<Parameter> getConfigurationParameters() {
        // Booleans are written as "true" or "false" and sets are joined with commas in their
        // sorted order, the same text form updateConfiguration parses. Before the first update the
        // set fields are null.
        Vector<Parameter> pars = new Vector<Parameter>();
        pars.add(new Parameter(PROP_IS_CHANGE_RECORDING_ACTIVE_KEY, String.valueOf(this.isChangeRecordingActive)));
        pars.add(new Parameter(PROP_IS_CR_LOCKING_ENABLED_KEY, String.valueOf(this.isCrLockingEnabled)));
        pars.add(new Parameter(PROP_IS_RECORDING_OF_IMPORTS_ENABLED_KEY, String
                .valueOf(this.isRecordingOfImportsEnabled)));
        pars.add(new Parameter(PROP_CR_EXCLUDED_NAMESPACES_KEY, convertCollectionToString(this.excludedNamespaces)));
        pars.add(new Parameter(PROP_CR_EXCLUDED_LOCATIONS_KEY, convertCollectionToString(this.excludedLocations)));
        pars.add(new Parameter(PROP_CR_INCLUDED_LOCATIONS_KEY, convertCollectionToString(this.includedLocations)));
        pars.add(new Parameter(PROP_CR_SYSTEM_LOCATIONS_KEY, convertCollectionToString(this.systemLocations)));
        pars.add(new Parameter(PROP_EXPORT_EXPLICIT_DEPENDENCIES_KEY, String.valueOf(this.exportExplicitDependencies)));
        pars.add(new Parameter(PROP_IS_USE_DEFAULT_USER_ENABLED_KEY, String.valueOf(this.isUseDefaultUserEnabled)));
        pars.add(new Parameter(PROP_CHANGE_RECORDING_DEFAULT_USER_KEY, this.defaultUserId));
        return pars;
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#getName()
     */
    public String getName() {
        return "PCD Change Recording"; //$NON-NLS-1$
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isRecorded(javax.naming.Name)
     */
    public boolean isRecorded(Name name) {
        // With recording off every name is unrecorded, without touching the map. Otherwise the
        // nearest configured ancestor decides: with the default lists, a name under
        // portal_content/recorded/not_recorded finds FALSE, another name under
        // portal_content/recorded finds TRUE, and a name with no configured ancestor shrinks to
        // the empty name and gives false.
        if (isChangeRecordingActive() == false) {
            return false;
        }
        if (!name.isEmpty()) {
            Boolean isRecorded = this.locationsMap.get(name);
            if (isRecorded != null) {
                return isRecorded.booleanValue();
            } else {
                // Drops the last component and retries, so the recursion depth is at most the
                // number of components.
                return isRecorded(name.getPrefix(name.size() - 1));
            }
        }
        return false;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isRecorded(java.lang.String)
     */
    public boolean isRecorded(String name) {
        Name adjustedName;
        try {
            // The provider prefix is stripped so names with and without it match the same map
            // keys, which were stripped the same way; a name the factory rejects counts as not
            // recorded.
            adjustedName = PcdNameFactory.getInstance().createPcdName(removeProviderPrefix(name));
            return isRecorded(adjustedName);
        } catch (InvalidNameException e) {
            return false;
        }
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
     */
    public void updateConfiguration(IConfiguration configuration) {
        String propValue = configuration.getProperty(PROP_IS_CHANGE_RECORDING_ACTIVE_KEY,
                PROP_IS_CHANGE_RECORDING_ACTIVE_DEFAULT_VALUE);
        // The transaction listener is registered or unregistered only when the flag actually
        // changes, so repeated updates with the same value never register it twice.
        // Boolean.valueOf treats any text but a case-insensitive "true" as false.
        if (this.isChangeRecordingActive != Boolean.valueOf(propValue).booleanValue()) {
            if (this.isChangeRecordingActive == true) {
                this.isChangeRecordingActive = false;
                TransactionHandleFactory.getInstance().unregisterTransactionListener(RecordedTransactionHandle.class);
            } else {
                this.isChangeRecordingActive = true;
                TransactionHandleFactory.getInstance().registerTransactionListener(RecordedTransactionHandle.class);
            }
        }

        // The stored ID is the resolved principal's name. If lookup throws NamingException the raw
        // property value is kept, and the error is traced only while recording is active.
        String defaultUserIdValue = configuration.getProperty(PROP_CHANGE_RECORDING_DEFAULT_USER_KEY);
        try {
            IPortalPrincipal portalPrincipal = PortalPrincipalFactory.getInstance().getPrincipal(PortalPrincipalType.USER,
                    defaultUserIdValue);
            this.defaultUserId = portalPrincipal.getName();
        } catch (NamingException e) {
            if (this.isChangeRecordingActive) {
                String errorMessage = "[ChangeRecordingConfiguration.updateProperties] Runtime update of PCD Change Recording configuration failed - " //$NON-NLS-1$
                        + "value of configuration property " + PROP_CHANGE_RECORDING_DEFAULT_USER_KEY //$NON-NLS-1$
                        + " is not a valid username (value: " //$NON-NLS-1$
                        + defaultUserIdValue + ").";
                PcdService.LOCATION.traceThrowableT(Severity.ERROR, errorMessage, e);
            }
            this.defaultUserId = defaultUserIdValue;
        }

        propValue = configuration.getProperty(PROP_IS_CR_LOCKING_ENABLED_KEY);
        // A null result means the property is unset, so the default constant is parsed instead.
        if (propValue == null) {
            propValue = PROP_IS_CR_LOCKING_ENABLED_DEFAULT_VALUE;
        }
        this.isCrLockingEnabled = Boolean.valueOf(propValue).booleanValue();

        propValue = configuration.getProperty(PROP_IS_RECORDING_OF_IMPORTS_ENABLED_KEY);
        if (propValue == null) {
            propValue = PROP_IS_RECORDING_OF_IMPORTS_DEFAULT_VALUE;
        }
        this.isRecordingOfImportsEnabled = Boolean.valueOf(propValue).booleanValue();

        propValue = configuration.getProperty(PROP_IS_USE_DEFAULT_USER_ENABLED_KEY);
        if (propValue == null) {
            propValue = PROP_IS_USE_DEFAULT_USER_ENABLED_VALUE;
        }
        this.isUseDefaultUserEnabled = Boolean.valueOf(propValue).booleanValue();

        propValue = configuration.getProperty(PROP_EXPORT_EXPLICIT_DEPENDENCIES_KEY);
        if (propValue == null) {
            propValue = PROP_EXPORT_EXPLICIT_DEPENDENCIES_VALUE;
        }
        this.exportExplicitDependencies = Boolean.valueOf(propValue).booleanValue();

        String systemLocString = configuration.getProperty(PROP_CR_SYSTEM_LOCATIONS_KEY);
        // The default is empty, and "".split(",") yields one empty token, so an unset property
        // leaves systemLocations holding a single empty string rather than being empty.
        if (systemLocString == null) {
            systemLocString = PROP_CR_SYSTEM_LOCATIONS_VALUE;
        }
        this.systemLocations = convertStringToSet(systemLocString);

        String excludedNsString = configuration.getProperty(PROP_CR_EXCLUDED_NAMESPACES_KEY);
        if (excludedNsString == null) {
            excludedNsString = PROP_CR_EXCLUDED_NAMESPACES_VALUE;
        }
        this.excludedNamespaces = convertStringToSet(excludedNsString);

        String excludedLocString = configuration.getProperty(PROP_CR_EXCLUDED_LOCATIONS_KEY);
        if (excludedLocString == null) {
            excludedLocString = PROP_CR_EXCLUDED_LOCATIONS_VALUE;
        }
        this.excludedLocations = convertStringToSet(excludedLocString);

        String includedLocString = configuration.getProperty(PROP_CR_INCLUDED_LOCATIONS_KEY);
        if (includedLocString == null) {
            includedLocString = PROP_CR_INCLUDED_LOCATIONS_VALUE;
        }
        this.includedLocations = convertStringToSet(includedLocString);

        // Must run after the location sets above are assigned, because the map is built from them.
        createLocationsMap();
    }

    /** populate the locations map - excludes takes precedence over includes */
    private void createLocationsMap() {
        // Included entries are put first and excluded ones second, so a location listed in both
        // ends as FALSE. The capacity also counts system locations, though they are not put.
        Map<Name, Boolean> map = new Hashtable<Name, Boolean>(this.excludedLocations.size()
                + this.includedLocations.size() + this.systemLocations.size());
        putIntoMap(this.includedLocations, Boolean.TRUE, map);
        putIntoMap(this.excludedLocations, Boolean.FALSE, map);
        this.locationsMap = map;
    }

    /**
     * An entry the name factory rejects is skipped with a warning trace; the remaining entries are
     * still added.
     */
    private void putIntoMap(Collection<String> keys, Boolean value, Map<Name, Boolean> map) {
        if (map != null) {
            IPcdNameFactory nameFactory = PcdNameFactory.getInstance();
            for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) {
                String key = iterator.next();
                try {
                    map.put(nameFactory.createPcdName(removeProviderPrefix(key)), value);
                } catch (InvalidNameException e) {
                    if (PcdService.LOCATION.beWarning()) {
                        PcdService.LOCATION.traceThrowableT(Severity.WARNING, "Inavlid location entry in PCD Change Recording Configuration: " //$NON-NLS-1$
                                + key, e);
                    }
                }
            }
        }
    }

    /**
     * For "abc:portal_content/a" this returns "portal_content/a"; without a colon indexOf gives
     * -1, so substring(0) returns the text unchanged.
     */
    private String removeProviderPrefix(String jndiName) {
        return jndiName.substring(jndiName.indexOf(':') + 1);
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#getDefaultUserId()
     */
    public String getDefaultUserId() {
        return this.defaultUserId;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#getExcludedLocations()
     */
    public Set<String> getExcludedLocations() {
        // Each getter returns a new sorted copy, so callers cannot change the internal sets.
        return new TreeSet<String>(this.excludedLocations);
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#getExcludedNamespaces()
     */
    public Set<String> getExcludedNamespaces() {
        return new TreeSet<String>(this.excludedNamespaces);
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#getIncludedLocations()
     */
    public Set<String> getIncludedLocations() {
        return new TreeSet<String>(this.includedLocations);
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#getSystemLocations()
     */
    public Set<String> getSystemLocations() {
        return new TreeSet<String>(this.systemLocations);
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isChangeRecordingActive()
     */
    public boolean isChangeRecordingActive() {
        return this.isChangeRecordingActive;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isChangeRecordingLockingEnabled()
     */
    public boolean isChangeRecordingLockingEnabled() {
        return this.isCrLockingEnabled;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isExportExplicitDependenciesEnabled()
     */
    public boolean isExportExplicitDependenciesEnabled() {
        return this.exportExplicitDependencies;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isRecordingOfImportsEnabled()
     */
    public boolean isRecordingOfImportsEnabled() {
        return this.isRecordingOfImportsEnabled;
    }

    /**
     * @see com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration#isUseDefaultUserEnabled()
     */
    public boolean isUseDefaultUserEnabled() {
        return this.isUseDefaultUserEnabled;
    }

    private Set<String> convertStringToSet(String text) {
        // Tokens are kept as written, without trimming: "b, a,b" gives {" a", "b"} after the
        // TreeSet sorts and removes the duplicate. Trailing empty tokens are dropped by split, so
        // "a," gives {"a"}.
        String[] tokens = text.split(","); //$NON-NLS-1$
        Set<String> result = new TreeSet<String>();
        for (String token : tokens) {
            result.add(token);
        }
        return result;
    }

    /**
     * Joins in iteration order with commas between values and none trailing; an empty collection
     * gives "".
     */
    private String convertCollectionToString(Collection<String> values) {
        StringBuilder sb = new StringBuilder();
        for (Iterator<String> iter = values.iterator(); iter.hasNext();) {
            String value = iter.next();
            sb.append(value);
            if (iter.hasNext()) {
                sb.append(',');
            }
        }
        return sb.toString();
    }

    /**
     * Returns true if the last component of given name has a namespace prefix,
     * which should be omitted from Change recording
     */
    public boolean isOmmitedByPrefix(Name name) {
        // Only the last component is tested, and the prefix must be followed by a dot: with
        // "com.sap.portal" excluded, "com.sap.portal.x" matches, while "com.sap.portalx" and
        // "com.sap.portal" itself do not.
        if (name == null || name.isEmpty()) {
            return false;
        }
        String atomicId = name.get(name.size() - 1);
        for (String ommitedPrefix : this.excludedNamespaces) {
            if (atomicId.startsWith(ommitedPrefix + ".")) //$NON-NLS-1$
            {
                return true;
            }
        }
        return false;
    }

}
