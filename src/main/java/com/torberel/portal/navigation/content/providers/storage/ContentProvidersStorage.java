/*
 * Stores, reads, updates and deletes provider data records in a JNDI-accessed content directory,
 * converting between IProviderData objects and the directory's semantic descriptors and attribute
 * sets. Each public method opens its own InitialContext for the given user through
 * getInitialContext with a specific aspect. Single-record operations then look up, bind or unbind
 * a name built from the provider context, a slash and the URL-encoded provider id. Writes map
 * plain keys to stored keys with addPrefixToKeyIfNeeded, and reads reverse this in
 * convertAttributeSetToProviderData by stripping the prefix. Naming failures are logged and
 * rethrown as ProviderData exceptions, and the class holds only static constants.
 */
package com.torberel.portal.navigation.content.providers.storage;

import com.sap.portal.core.utils.filter.DesktopFilterContext;
import com.sap.portal.genericsemantic.IGenericSemanticDescriptor;
import com.sap.portal.genericsemantic.IGenericSemanticService;
import com.sap.portal.pcm.admin.IAdminBase;
import com.sap.portal.pcm.admin.IAttributeSet;
import com.sap.portal.pcm.admin.IPermission;
import com.sap.portal.pcm.admin.ISwLogisticProperties;
import com.sap.portal.pcm.admin.ValidationException;
import com.sap.security.api.IPrincipal;
import com.sap.security.api.IUser;
import com.sap.security.core.server.csi.util.StringUtils;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.sap.tc.logging.SimpleLogger;
import com.torberel.portal.navigation.IFilterByFilterIDsHandler;
import com.torberel.portal.navigation.INavigationService;
import com.torberel.portal.navigation.NavigationEventsHelperService;
import com.torberel.portal.navigation.content.providers.DefaultProviderData;
import com.torberel.portal.navigation.content.providers.IProviderData;
import com.torberel.portal.navigation.content.providers.ProviderDataException;
import com.torberel.portal.navigation.content.providers.ProviderDataIdAlreadyExistsException;
import com.torberel.portal.navigation.content.providers.ProviderDataIdNotFoundException;
import com.torberel.portal.navigation.content.providers.ProviderDataPermissionException;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.prt.runtime.PortalRuntime;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.Binding;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;

public class ContentProvidersStorage {

    /**
     * Debug traces are wrapped in beDebug checks, so their concatenated messages are built only
     * when debug tracing is on for this location.
     */
    private static final Location logger = Location.getLocation(ContentProvidersStorage.class.getName());

    /**
     * Stored without the prefix because it is in mandatoryAttributes; a provider with no filter
     * ids is stored and read back with the empty-string default.
     */
    private static final String FILTER_IDS = "filterViewIdList";
    private static final String FILTER_IDS_DEFAULT_VALUE = "";
    /**
     * The string "false", so a null displayState is stored as disabled; on read
     * Boolean.parseBoolean turns any value other than a case-insensitive "true" into disabled as
     * well.
     */
    private static final String DEFAULT_ENABLED_VALUE = Boolean.FALSE.toString();
    /**
     * Prepended to every key outside mandatoryAttributes and the backward-compatibility set, so a
     * key "icon" is stored as this prefix followed by "icon" and is stripped again on read.
     */
    private static final String PROVIDER_DATA_ATTRIBUTE_PREFIX = "com.sap.portal.provider.data.attribute.";
    /**
     * Captured once when the class loads from the JVM default; it is the last fallback in
     * validateLocale and the fallback for a new provider without an original locale.
     */
    private static final Locale DEFAULT_LOCALE = Locale.getDefault();
    /**
     * Splits stored original-locale strings such as "en_US" into their language, country and
     * variant parts in addLocaleToProviderData.
     */
    private static final String LOCALE_FORMAT_SEPERATOR = "_";
    /**
     * Joins the provider context and the encoded provider id into the lookup path used by the
     * existence, read, delete, update and read-only checks.
     */
    public static final String URL_SEPARATOR = "/";
    /**
     * Keys stored under their own names, without the provider data prefix; the core fields among
     * them are read back explicitly in convertAttributeSetToProviderData rather than through the
     * generic attribute loop.
     */
    private static final Set<String> mandatoryAttributes = new HashSet<String>(Arrays.asList(
        "atomicId", "displayState", FILTER_IDS,
        "com.sap.portal.pcm.Title", "com.sap.portal.pcm.Description", "com.sap.portal.pcd.unit.OriginalLocale"));

    /**
     * Keys that also keep their plain names when written, and that the read loop still copies into
     * the generic attributes even though they carry no prefix.
     */
    private static final Set<String> searchProviderBackwardCompatibilityAtrributes = new HashSet<String>(Arrays.asList(
        "advancedDisplayName",
        "displayOrder",
        "handlerKey",
        "isDefault"));

    /**
     * Keys that addAttributesToProviderData silently skips, so a provider's id and original locale
     * are fixed once it has been bound.
     */
    private static final Set<String> nonUpdatableAttributes = new HashSet<String>(Arrays.asList(
        "atomicId",
        "com.sap.portal.pcd.unit.OriginalLocale"));
    /**
     * 
     * store IProviderData into PCD
     * 
     * @param user - user for PCD
     * @param providerData - IProviderData to store in the PCD
     * @param providerOClass - string of providerOClass 
     * @param providersContext - string of providersContext 
     * @throws ProviderDataIdAlreadyExistsException 
     * @throws ProviderDataException 
     * @throws ProviderDataPermissionException 
     * 
     */
    public static void addProviderData(IUser user, IProviderData providerData, String providerOClass,
        String providersContext) throws ProviderDataException, ProviderDataIdAlreadyExistsException,
        ProviderDataPermissionException {
        // The descriptor is filled completely in memory before any directory access, so
        // attribute-mapping problems surface before the bind is attempted.
        if (logger.beDebug())
            SimpleLogger.trace(Severity.DEBUG, logger,
                "Start: ContentProvidersStorage.addProviderData(), providerOClass: " + providerOClass
                    + " providersContext: " + providersContext + " providerData.getId()" + providerData.getId());
        // The semantic service is fetched by its registered name on every call and creates an
        // empty descriptor for the given object class.
        IGenericSemanticService semanticSrv = (IGenericSemanticService) PortalRuntime.getRuntimeResources()
            .getService("com.sap.portal.genericsemantic.genericSemanticService");
        IGenericSemanticDescriptor providerDescriptor = semanticSrv.instantiateDescriptor(providerOClass);
        // set title and description
        providerDescriptor.setTitle(providerData.getTitle());
        providerDescriptor.setDescription(providerData.getDescription());
        // IUnitProperties
        Locale loc = getValidValue(providerData.getOriginalLocale(), DEFAULT_LOCALE);
        loc = unifyLocale(loc);
        providerDescriptor.setOriginalLocale(loc);
        // get non textual attributs
        Map<String, String> providerAttributes = providerData.getAllProviderAttributes();
        // Plain attributes go in first and text attributes second; in the text pass a null value
        // is not written as text but falls through to the default-value or plain handling.
        addAttributesToDescriptor(providerAttributes, providerDescriptor, false);
        // get textual attributes
        providerAttributes = providerData.getAllProviderTextAttributes();
        addAttributesToDescriptor(providerAttributes, providerDescriptor, true);
        try {
            // The persistency aspect is requested for binding; the object found at
            // providersContext must be a DirContext or the cast fails with a ClassCastException.
            Context initialContext = getInitialContext(user, "com.sap.portal.pcd.gl.PersistencyAspect");
            DirContext parentCtx = (DirContext) initialContext.lookup(providersContext);
            // The id is encoded with the same helper that lookup, unbind and existence checks use,
            // so names written here match the paths built elsewhere.
            String pcdAllowedId = createPCDAllowedId(providerData.getId());
            parentCtx.bind(pcdAllowedId, providerDescriptor);
        } catch (NameAlreadyBoundException nab) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger, "Saving search provider " + providerData.getId()
                + "FAILED. This Id allready exists in PCD", nab);
            throw new ProviderDataIdAlreadyExistsException("Saving search provider " + providerData.getId()
                + " FAILED. This Provider Data Id allready exists", nab);
        } catch (PermissionControlException permissionControlException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                new StringBuilder().append("Saving search provider ").append(providerData.getId()).append(
                    "FAILED ").append("because current user doesn't have permissions for this action")
                    .toString(), permissionControlException);
            throw new ProviderDataPermissionException("Saving search provider " + providerData.getId()
                + " FAILED. because current user doesn't have permissions for this action",
                permissionControlException);
        } catch (NamingException e) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger, "Saving search provider " + providerData.getId()
                + "FAILED.", e);
            throw new ProviderDataException("Saving search provider " + providerData.getId() + " FAILED.", e);
        }
        if (logger.beDebug())
            SimpleLogger.trace(Severity.DEBUG, logger,
                "End: ContentProvidersStorage.addProviderData(), providerOClass: " + providerOClass
                    + " providersContext: " + providersContext + " providerData.getId()" + providerData.getId());
    }

    /**
    *  Reduces the given locale to its language only.
    */
    private static Locale unifyLocale(Locale loc) {
        // Builds a new locale from the language alone, dropping country and variant, so de_CH
        // becomes de; used for stored original locales and for the locale of updated text
        // attributes.
        return new Locale(loc.getLanguage());
    }

    /*
     * URL-encodes the provider data id so it can be used as a PCD name.
     */
    private static String createPCDAllowedId(String providerDataId) {
        // Every name passed to bind, lookup or unbind in this class goes through this method, so
        // changing the encoding would make existing records unreachable by id.
        return StringUtils.urlEncode(providerDataId);
    }

    /**
     * Replaces only null with the default; an empty string counts as a valid value and is returned
     * unchanged.
     */
    private static <T> T getValidValue(T value, T defaultValue) {
        if (null == value)
            return defaultValue;
        return value;
    }

    /*
     * get attributes from IProviderData and add them to IGenericSemanticDescriptor
     */
    private static void addAttributesToDescriptor(Map<String, String> providerAttributes,
        IGenericSemanticDescriptor providerDescriptor, boolean isTextAttribute) {
        // For a non-text pass, the entry ("displayState", null) is written as "false", ("color",
        // "red") is written as the prefixed key with "red", and a null value for any other key is
        // skipped silently, unlike the update path, which throws.
        Iterator<Map.Entry<String, String>> providerAttributesIterator = providerAttributes.entrySet().iterator();
        while (providerAttributesIterator.hasNext()) {
            Map.Entry<String, String> currentAttribute = providerAttributesIterator
                .next();
            String currentAttributeKey = addPrefixToKeyIfNeeded(currentAttribute.getKey());
            // The continue is needed so a text value is not written a second time as a plain
            // attribute further down.
            if (isTextAttribute && null != currentAttribute.getValue()) {
                providerDescriptor.putTextAttribute(currentAttributeKey, currentAttribute.getValue());
                continue;
            }
            // The default check uses the raw key; both defaulted keys are mandatory and therefore
            // unprefixed, so the stored key passed on is the same string.
            if (attributeWithDefaultValue(currentAttribute.getKey())) {
                putAttributeWithDefaultValue(providerDescriptor, currentAttributeKey, currentAttribute
                    .getValue());
            } else {
                if (null != currentAttribute.getValue())
                    providerDescriptor.putAttribute(currentAttributeKey, currentAttribute.getValue());
            }
        }
    }

    /*
     * For each attribute name check if the prefix for IProviderData attribute needs to be added.
     * Doesn't add the prefix to mandatoryAttributes or to the backward compatibility attributes.
     */
    private static String addPrefixToKeyIfNeeded(String currentAttributeKeyWithoutPrefix) {
        // For example "isDefault" and "atomicId" keep their names, while "label" becomes the
        // provider data prefix followed by "label".
        String currentAttributeKey;
        if (setContainsKey(currentAttributeKeyWithoutPrefix, mandatoryAttributes)
            || setContainsKey(currentAttributeKeyWithoutPrefix, searchProviderBackwardCompatibilityAtrributes)) {
            currentAttributeKey = currentAttributeKeyWithoutPrefix;
        } else {
            currentAttributeKey = PROVIDER_DATA_ATTRIBUTE_PREFIX + currentAttributeKeyWithoutPrefix;
        }
        return currentAttributeKey;
    }

    /**
     * Acts only for filterViewIdList and displayState, writing the given value or its default
     * under the unprefixed name; any other key is ignored.
     */
    private static void putAttributeWithDefaultValue(IGenericSemanticDescriptor providerDescriptor, String key,
        String value) {
        if (key.equals(FILTER_IDS))
            providerDescriptor.putAttribute(FILTER_IDS, getValidValue(value, FILTER_IDS_DEFAULT_VALUE));
        if (key.equals("displayState"))
            providerDescriptor.putAttribute("displayState", getValidValue(value,
                DEFAULT_ENABLED_VALUE));
    }

    /**
     * Same defaulting as the descriptor overload, applied to an existing attribute set on the
     * update path.
     */
    private static void putAttributeWithDefaultValue(IAttributeSet attributeSet, String key, String value) {
        if (key.equals(FILTER_IDS))
            attributeSet.putAttribute(FILTER_IDS, getValidValue(value, FILTER_IDS_DEFAULT_VALUE));
        if (key.equals("displayState"))
            attributeSet
                .putAttribute("displayState", getValidValue(value, DEFAULT_ENABLED_VALUE));
    }

    /**
     * Expects the unprefixed key; these are the only two keys with a stored default.
     */
    private static boolean attributeWithDefaultValue(String key) {
        return key.equals(FILTER_IDS) || key.equals("displayState");
    }

    /**
     * 
     * returns all IProviderData objects bound under the given context, optionally
     * only those matching the current desktop filters.
     * 
     * @param user to get content (according to permissions / filters)
     * @param locale of user
     * @param providersContext context the providers are stored in
     * @param useFiltering whether to filter the providers by the desktop filters
     * @return List<IProviderData> 
     */
    public static List<IProviderData> getProvidersData(IUser user, Locale locale, String providersContext,
        boolean useFiltering) throws ProviderDataException {
        // Holds providers that pass the desktop filter, or every provider when filtering is off.
        List<IProviderData> filteredProvidersFromPCD = new ArrayList<IProviderData>();
        NamingEnumeration<Binding> searchProvidersEnum = null;
        // Passed to the navigation service with each filtered provider and returned instead of the
        // main list when no provider matched.
        ArrayList<IProviderData> providersForFilterModesScenario = new ArrayList<IProviderData>();
        try {
            // The administration aspect makes each binding's object an IAdminBase from which the
            // attribute set is obtained.
            InitialContext initialContext = getInitialContext(user, "com.sap.portal.pcm.Administration");
            searchProvidersEnum = initialContext.listBindings(providersContext);
            while (searchProvidersEnum.hasMoreElements()) {
                Binding currentBinding = searchProvidersEnum.nextElement();
                IAdminBase currentProviderAdminBase = (IAdminBase) currentBinding.getObject();
                IAttributeSet currentProviderAttributeSet = (IAttributeSet) currentProviderAdminBase
                    .getImplementation("com.sap.portal.pcm.admin.IAttributeSet");
                // The parameter is reassigned, so when the caller passes null, the first
                // provider's original locale is used for it and for every later provider: with
                // stored locales fr and then de, both are read with fr.
                locale = validateLocale(locale, new Locale(currentProviderAttributeSet
                    .getAttribute("com.sap.portal.pcd.unit.OriginalLocale")));
                IProviderData currentProviderData = convertAttributeSetToProviderData(
                    currentProviderAttributeSet, locale);
                // Reduces to "filtering is on and the provider does not match"; when filtering is
                // off, filterCurrentProvider is never called, so the fallback list stays empty.
                if (useFiltering
                    && (!useFiltering || !filterCurrentProvider(currentProviderAttributeSet, currentProviderData,
                        providersForFilterModesScenario))) {
                    continue;
                }
                filteredProvidersFromPCD.add(currentProviderData);
            }
            // An empty context with filtering off returns the empty fallback list; with filtering
            // on and no match it returns whatever the navigation service collected for the
            // filter-mode case.
            if (filteredProvidersFromPCD.isEmpty()) {
                filteredProvidersFromPCD = providersForFilterModesScenario;

            }
            return filteredProvidersFromPCD;
        } catch (NamingException namingException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                "ContentProvidersStorage.getProvidersData() FAILED when trying to get data from location "
                    + providersContext, namingException);
            throw new ProviderDataException("Get Providers Data from context " + providersContext + " FAILED",
                namingException);
        }
    }

    /**
     * get search provider data from PCD
     * @param providerId of provider
     * @param user to get content (according to permissions / filters)
     * @param locale of user
     * @param providersContext context the provider is stored in
     * @return IProviderData 
     * @throws ProviderDataPermissionException 
     * @throws ProviderDataIdNotFoundException 
     * @throws ProviderDataException 
     */
    public static IProviderData getProviderData(String providerId, IUser user, Locale locale,
        String providersContext) throws ProviderDataIdNotFoundException, ProviderDataPermissionException,
        ProviderDataException {
        // getAttributeSet maps a missing id and a permission failure to their own exceptions; a
        // null locale falls back to the provider's stored original locale.
        IAttributeSet currentProviderAttributeSet = getAttributeSet(providerId, user, providersContext);
        locale = validateLocale(locale, new Locale(currentProviderAttributeSet
            .getAttribute("com.sap.portal.pcd.unit.OriginalLocale")));
        IProviderData currentProviderData = convertAttributeSetToProviderData(currentProviderAttributeSet,
            locale);
        return currentProviderData;
    }

    public static boolean isProviderDataExists(String providerId, String providerContext, IUser user)
        throws ProviderDataPermissionException, ProviderDataException {
        Boolean result;
        try {
            // Under the existence aspect the lookup result is cast to Boolean instead of an
            // administrative object.
            InitialContext initialContext = getInitialContext(user, "com.sap.portal.pcd.gl.ExistenceAspect");
            try {
                String pcdAllowedId = createPCDAllowedId(providerId);
                result = (Boolean) initialContext.lookup(providerContext + URL_SEPARATOR + pcdAllowedId);
            } catch (NameNotFoundException nfe) {
                // A missing name is reported as false rather than as an error.
                result = Boolean.FALSE;
            } catch (PermissionControlException pce) {
                // These failures are logged only at debug level, unlike the other operations in
                // this class, which log at error level.
                if (logger.beDebug()) {
                    SimpleLogger
                        .traceThrowable(
                            Severity.DEBUG,
                            logger,
                            "User:"
                                + user
                                + " doesn't have sufficient permissions to access the requested content in the storage: "
                                + providerContext + URL_SEPARATOR + providerId, pce);
                }
                throw new ProviderDataPermissionException("isProviderDataExists failed from " + providerContext
                    + URL_SEPARATOR + providerId + " due to insufficient permissions.", pce);
            } catch (NamingException ne) {
                if (logger.beDebug()) {
                    SimpleLogger.traceThrowable(Severity.DEBUG, logger,
                        "User:Failed to search the following content in the storage: " + providerContext
                            + URL_SEPARATOR + providerId, ne);
                }
                throw new ProviderDataException("isProviderDataExists failed from " + providerContext
                    + URL_SEPARATOR + providerId, ne);
            }
        } catch (NamingException nex) {
            // The outer catch handles a failure to create the initial context itself; lookup
            // failures are already rethrown by the inner catches.
            if (logger.beDebug()) {
                SimpleLogger.traceThrowable(Severity.DEBUG, logger,
                    "User:Failed to search the following content in the storage: " + providerContext
                        + URL_SEPARATOR + providerId, nex);
            }
            throw new ProviderDataException("isProviderDataExists failed from " + providerContext + URL_SEPARATOR
                + providerId, nex);
        }
        return result;
    }

    /*
     * convert IAttributeSet to IProviderData
     */
    private static IProviderData convertAttributeSetToProviderData(IAttributeSet currentProviderAttributeSet,
        Locale locale) {
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "Start: ContentProvidersStorage.convertAttributeSetToProviderData(), cuurent provier id: "
                    + currentProviderAttributeSet.getAttribute("atomicId"));
        }
        // The id, enabled flag, filter ids, localized title and description and original locale
        // come from fixed keys; the loop below copies the remaining provider attributes.
        DefaultProviderData providerData = new DefaultProviderData();
        providerData.setId(currentProviderAttributeSet.getAttribute("atomicId"));
        providerData.setEnabled(Boolean.parseBoolean(currentProviderAttributeSet
            .getAttribute("displayState")));
        providerData.setFilterIds(getValidValue(currentProviderAttributeSet.getAttribute(FILTER_IDS),
            FILTER_IDS_DEFAULT_VALUE));
        providerData.setTitle(currentProviderAttributeSet.getAttribute("com.sap.portal.pcm.Title", locale));
        providerData.setDescription(currentProviderAttributeSet.getAttribute("com.sap.portal.pcm.Description", locale));
        addLocaleToProviderData(providerData, currentProviderAttributeSet);
        // Only prefixed keys and backward-compatibility keys are copied; the prefix is stripped,
        // so the prefix followed by "icon" becomes "icon", while "displayOrder" stays as is.
        Enumeration<String> attributeIds = currentProviderAttributeSet.getAttributeIds();
        while (attributeIds.hasMoreElements()) {
            String currentAttributeKey = attributeIds.nextElement();
            if (!isProviderDataAttribute(currentAttributeKey)
                && !setContainsKey(currentAttributeKey, searchProviderBackwardCompatibilityAtrributes)) {
                continue;
            }
            // Attribute types other than 1 and 2 match neither branch and are not copied.
            int currentttributeType = currentProviderAttributeSet.getAttributeType(currentAttributeKey);
            String currentAttributeKeyWithoutPrefix = removeProviderDataAttributePrefix(currentAttributeKey);
            // type 1: plain attribute, type 2: language dependent attribute
            if (currentttributeType == 1
                && !setContainsKey(currentAttributeKey, mandatoryAttributes)) {
                String currentttributeValue = currentProviderAttributeSet.getAttribute(currentAttributeKey);
                providerData.setAttribute(currentAttributeKeyWithoutPrefix, currentttributeValue);
            }
            if (currentttributeType == 2
                && !setContainsKey(currentAttributeKey, mandatoryAttributes)) {
                // Language-dependent values are read in the resolved locale and stored as text
                // attributes of the provider data.
                String currentttributeValue = currentProviderAttributeSet.getAttribute(currentAttributeKey,
                    locale);
                providerData.setTextAttribute(currentAttributeKeyWithoutPrefix, currentttributeValue);
            }
        }
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "End: ContentProvidersStorage.convertAttributeSetToProviderData(), current Provider Data id: "
                    + providerData.getId() + " , current Provider Data isEnabled: " + providerData.isEnabled()
                    + " , current Provider Data Filter Ids: " + providerData.getFilterIDs()
                    + " , current Provider Data Title : " + providerData.getTitle()
                    + " , current Provider Data Description: " + providerData.getDescription()
                    + " , current Provider Data Original Locale: " + providerData.getOriginalLocale());
        }
        return providerData;
    }

    /**
     * "en" gives Locale(en), "en_US" gives (en, US) and "ja_JP_JP" gives three parts; any other
     * part count, such as "en_" (split drops the trailing empty part), leaves the original locale
     * unset.
     */
    private static void addLocaleToProviderData(DefaultProviderData providerData,
        IAttributeSet currentProviderAttributeSet) {
        String localeFromIaatributeSet = currentProviderAttributeSet
            .getAttribute("com.sap.portal.pcd.unit.OriginalLocale");
        if (!localeFromIaatributeSet.contains(LOCALE_FORMAT_SEPERATOR)) {
            providerData.setOriginalLocale(new Locale(localeFromIaatributeSet));
        } else {
            String[] localeAsArray = localeFromIaatributeSet.split(LOCALE_FORMAT_SEPERATOR);
            if (localeAsArray.length == 2) {
                providerData.setOriginalLocale(new Locale(localeAsArray[0], localeAsArray[1]));
            }
            if (localeAsArray.length == 3) {
                providerData.setOriginalLocale(new Locale(localeAsArray[0], localeAsArray[1], localeAsArray[2]));
            }
        }
    }

    /**
     * Cuts off exactly the prefix length, so only keys that actually start with the prefix are
     * changed.
     */
    private static String removeProviderDataAttributePrefix(String currentAttributeKey) {
        if (isProviderDataAttribute(currentAttributeKey))
            return currentAttributeKey.substring(PROVIDER_DATA_ATTRIBUTE_PREFIX.length(), currentAttributeKey
                .length());
        return currentAttributeKey;
    }

    /**
     * A plain prefix test, which is how the read loop tells provider attributes from the
     * directory's own attributes.
     */
    private static boolean isProviderDataAttribute(String currentAttributeKey) {
        return currentAttributeKey.startsWith(PROVIDER_DATA_ATTRIBUTE_PREFIX);
    }

    private static boolean setContainsKey(String currentAttributeKey, Set<String> attributesKeysSet) {
        return attributesKeysSet.contains(currentAttributeKey);
    }

    /*
     * returns whether the specific provider matches the desktop filters. 
     */
    private static boolean filterCurrentProvider(IAttributeSet providerAttributeSet,
        IProviderData currentProviderData, ArrayList<IProviderData> providersForFilterModeScenario) {
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "Start: ContentProvidersStorage.filterCurrentProvider(), cuurent provier id: "
                    + currentProviderData.getId());
        }
        // The desktop filter ids, the excluded ids and the filter mode come from the runtime and
        // its services, which are looked up again for each provider.
        String currentDesktopFilterIDs = DesktopFilterContext.getFilter();
        String currentProviderFilterIDs = getValidValue(providerAttributeSet.getAttribute(FILTER_IDS),
            FILTER_IDS_DEFAULT_VALUE);
        NavigationEventsHelperService helperService = (NavigationEventsHelperService) PortalRuntime
            .getRuntimeResources().getService("com.sap.portal.navigation.helperservice.navigation_events_helper");
        String excludedFilterIds = helperService.getExcludedFilterIds();
        String desktopFilterMode = helperService.calculateDesktopFilterMode();
        INavigationService srv = (INavigationService) PortalRuntime.getRuntimeResources().getService(
            "com.sap.portal.navigation.service.navigation");
        // The navigation service must also implement IFilterByFilterIDsHandler, or this cast
        // throws a ClassCastException.
        boolean currentProviderMatchesCurrentDesktop = ((IFilterByFilterIDsHandler) srv).filterByFilterIDs(
            currentProviderFilterIDs, currentDesktopFilterIDs, excludedFilterIds, desktopFilterMode);
        ((IFilterByFilterIDsHandler) srv).updateListForModesScenraio(desktopFilterMode,
            providersForFilterModeScenario, excludedFilterIds, currentProviderFilterIDs, currentProviderData);
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "End: ContentProvidersStorage.filterCurrentProvider(), currentDesktopFilterIDs: "
                    + currentDesktopFilterIDs + " , currentProviderFilterIDs: " + currentProviderFilterIDs
                    + " , excludedFilterIds: " + excludedFilterIds + " , desktopFilterMode: "
                    + desktopFilterMode + " , currentProviderMatchesCurrentDesktop: "
                    + currentProviderMatchesCurrentDesktop);
        }
        return currentProviderMatchesCurrentDesktop;
    } // filterCurrent Provider

    /**
     * Each call builds a new context with the portal's initial-context factory, the user as
     * security principal and the requested aspect; the aspect decides what a lookup returns, such
     * as a Boolean under the existence aspect or an IAdminBase under the administration aspect.
     */
    private static InitialContext getInitialContext(IPrincipal user, String aspect) throws NamingException {
        Hashtable<Object, Object> env = new Hashtable<Object, Object>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        env.put(Context.SECURITY_PRINCIPAL, user);
        env.put("com.sap.portal.jndi.requested_aspect", aspect);
        return new InitialContext(env);
    }

    /**
     * Creates an administration context and delegates to the four-argument overload; only a
     * failure to create the context is handled here.
     */
    private static IAttributeSet getAttributeSet(String providerId, IUser user, String providersContext)
        throws ProviderDataIdNotFoundException, ProviderDataPermissionException, ProviderDataException {
        try {
            InitialContext initialContext = getInitialContext(user, "com.sap.portal.pcm.Administration");
            return getAttributeSet(providerId, user, providersContext, initialContext);
        } catch (NamingException namingException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger, "getting AttributeSet for ProviderData "
                + providerId + "FAILED.", namingException);
            throw new ProviderDataException("getting AttributeSet for ProviderData " + providerId + " FAILED",
                namingException);
        }
    }

    /**
     * Takes an existing context so the update paths can reuse it for isLocaleMatchToOrig; a
     * missing name becomes ProviderDataIdNotFoundException, a permission failure becomes
     * ProviderDataPermissionException and any other naming failure becomes ProviderDataException.
     */
    private static IAttributeSet getAttributeSet(String providerId, IUser user, String providersContext,
        InitialContext initialContext) throws ProviderDataIdNotFoundException,
        ProviderDataPermissionException, ProviderDataException {
        IAdminBase searchProviderBase = null;
        try {
            String pcdAllowedId = createPCDAllowedId(providerId);
            searchProviderBase = (IAdminBase) initialContext.lookup(providersContext + URL_SEPARATOR
                + pcdAllowedId);
        } catch (NameNotFoundException nfe) {
            SimpleLogger
                .traceThrowable(
                    Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.getAttributeSet() failed when trying to retrieve provider data from "
                        + providersContext + URL_SEPARATOR + providerId
                        + "because this id couldn't be found", nfe);
            throw new ProviderDataIdNotFoundException("Get AttributeSet failed from " + providersContext
                + URL_SEPARATOR + providerId, nfe);
        } catch (PermissionControlException pce) {
            SimpleLogger
                .traceThrowable(
                    Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.getAttributeSet() failed when trying to retrieve provider data from "
                        + providersContext + URL_SEPARATOR + providerId
                        + "because current user doesn't have permissions", pce);
            throw new ProviderDataPermissionException("Get AttributeSet failed from " + providersContext
                + URL_SEPARATOR + providerId
                + " because user doesn't have sufficient permissions to access the requested content in the PCD",
                pce);
        } catch (NamingException namingException) {
            SimpleLogger
                .traceThrowable(Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.getAttributeSet() failed when trying to retrieve provider data from "
                        + providersContext + URL_SEPARATOR + providerId, namingException);
            throw new ProviderDataException("Get AttributeSet failed from " + providersContext + URL_SEPARATOR
                + providerId, namingException);
        }
        // Changes made to this attribute set are written back only when saveAttributeSet calls
        // save.
        IAttributeSet attSetImpl = (IAttributeSet) searchProviderBase.getImplementation("com.sap.portal.pcm.admin.IAttributeSet");
        return attSetImpl;
    }

    /**
     * delete and unbound search provider data from PCD
     * 
     * @param user to get content (according to permissions / filters)
     * @param providerId of provider object
     * @param providersContext context the provider is stored in
     * @throws ProviderDataIdNotFoundException
     * @throws ProviderDataException
     */
    public static void deleteProviderData(IUser user, String providerId, String providersContext)
        throws ProviderDataIdNotFoundException, ProviderDataException {
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "Start: ContentProvidersStorage.deleteProviderData from location : " + providersContext
                    + URL_SEPARATOR + providerId);
        }
        try {
            // Unbinds the full encoded path; a missing name becomes
            // ProviderDataIdNotFoundException and every other naming failure becomes a general
            // ProviderDataException.
            InitialContext ic = getInitialContext(user, "com.sap.portal.pcm.Administration");
            String pcdAllowedId = createPCDAllowedId(providerId);
            ic.unbind(providersContext + URL_SEPARATOR + pcdAllowedId);
        } catch (NameNotFoundException nameNotFoundException) {
            SimpleLogger
                .traceThrowable(
                    Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.deleteProviderData() failed when trying to delete provider data from "
                        + providersContext + URL_SEPARATOR + providerId
                        + "because this id couldn't be found", nameNotFoundException);
            throw new ProviderDataIdNotFoundException("Deleting search provider " + providerId
                + " FAILED. This Provider Data Id doesn't exist", nameNotFoundException);
        } catch (NamingException namingException) {
            SimpleLogger
                .traceThrowable(Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.deleteProviderData() failed when trying to delete provider data from "
                        + providersContext + URL_SEPARATOR + providerId, namingException);
            throw new ProviderDataException("Deleting search provider " + providerId + " FAILED.",
                namingException);
        }
        if (logger.beDebug()) {
            SimpleLogger.trace(Severity.DEBUG, logger,
                "End: ContentProvidersStorage.deleteProviderData from location : " + providersContext
                    + URL_SEPARATOR + providerId);
        }
    }

    /**
     * Persists the puts made on the attribute set; validation and I/O failures are both wrapped in
     * ProviderDataException.
     */
    private static void saveAttributeSet(IAttributeSet attributeSet) throws ProviderDataException {
        try {
            attributeSet.save();
        } catch (ValidationException validationException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                "ContentProvidersStorage.saveAttributeSet() ", validationException);
            throw new ProviderDataException("Saving AttributeSet FAILED ", validationException);
        } catch (IOException iOException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                "ContentProvidersStorage.saveAttributeSet() ", iOException);
            throw new ProviderDataException("Saving AttributeSet FAILED ", iOException);
        }
    }

    /**
     * update provider Data and write to PCD
     * 
     * @param providerData IProviderData object to write to PCD
     * @param user to get content (according to permissions / filters)
     * @param locale locale for the text attributes
     * @param searchProvidersContext context the provider is stored in
     */
    public static void updateProviderData(IProviderData providerData, IUser user, Locale locale,
        String searchProvidersContext) throws ProviderDataIdNotFoundException,
        ProviderDataPermissionException, ProviderDataException {
        // get attribute set
        IAttributeSet attSetImpl = null;
        // The steps run in this order: create the context, read the attribute set, resolve the
        // locale, write the plain attributes without a locale, check the original locale, write
        // the text attributes in the locale, then save once.
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(user, "com.sap.portal.pcm.Administration");
        } catch (NamingException namingException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger, "Failed to create Initial context.",
                namingException);
            throw new ProviderDataException("Failed to create Initial context.", namingException);
        }
        attSetImpl = getAttributeSet(providerData.getId(), user, searchProvidersContext, initialContext);
        // A null locale falls back to the stored original locale, and then to the JVM default.
        locale = validateLocale(locale, new Locale(attSetImpl.getAttribute("com.sap.portal.pcd.unit.OriginalLocale")));
        // add all attributs to attribut set
        Map<String, String> providerAttributes = providerData.getAllProviderAttributes();
        addAttributesToProviderData(providerAttributes, attSetImpl, null, providerData.getId(), false);
        Map<String, String> providerTextyAttributes = providerData.getAllProviderTextAttributes();
        // Looks up the same path again to read the original locale from the logistic properties,
        // which decides whether text is also written as the locale-neutral value.
        boolean isLocalesMatch = isLocaleMatchToOrig(initialContext, locale, searchProvidersContext,
            providerData.getId());
        addAttributesToProviderData(providerTextyAttributes, attSetImpl, locale, providerData.getId(),
            isLocalesMatch);
        saveAttributeSet(attSetImpl);
    }

    /**
     * get user locala and validate - return DEFAULT_LOCALE if both locale and fallback locale are null 
     * @param locale to validate
     * @param fallbackLocale to use when locale is null
     * @return locale or fallbackLocale or DEFAULT_LOCALE
     */
    private static Locale validateLocale(Locale locale, Locale fallbackLocale) {

        // For example, (de, fr) gives de, (null, fr) gives fr and (null, null) gives the JVM
        // default.
        if (locale != null) {
            return locale;
        } else if (fallbackLocale != null) {
            return fallbackLocale;
        } else {
            return DEFAULT_LOCALE;
        }

    }

    /**
         * 
         * @param providerId the id of the provider data object
         * @param user the user accessing the PCD
         * @param providersContext context the provider is stored in
         * @param attributes that needs to be updated
         */
    public static void updateProviderDataAttributes(String providerId, IUser user, String providersContext,
        Map<String, String> attributes) throws ProviderDataIdNotFoundException,
        ProviderDataPermissionException, ProviderDataException {
        // Plain-attribute update: there is no locale, so values are written without a locale and
        // the locale-match check is skipped.
        updateProviderDataAttributes(providerId, user, providersContext, attributes,
            null, false);
    }

    public static void updateProviderDataTextAttributes(String providerId, IUser user, String providerContext,
        Map<String, String> textAttributes, Locale locale) throws ProviderDataIdNotFoundException,
        ProviderDataPermissionException, ProviderDataException {
        // Text-attribute update: values are written in the given locale, or in the provider's
        // original locale when the locale is null.
        updateProviderDataAttributes(providerId, user, providerContext, textAttributes,
            locale, true);
    }

    /**
     * Both public updaters share this sequence: create the context, read the attribute set, write
     * the attributes, save; only the text path resolves a locale and compares it with the
     * original.
     */
    private static void updateProviderDataAttributes(String providerId, IUser user, String providerContext,
        Map<String, String> attributes, Locale locale, boolean updateTextAttributes)
        throws ProviderDataIdNotFoundException, ProviderDataPermissionException, ProviderDataException {
        InitialContext initialContext = null;
        try {
            initialContext = getInitialContext(user, "com.sap.portal.pcm.Administration");
        } catch (NamingException namingException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                "Failed to retrieve initial context for user: " + user.getUniqueID(), namingException);
            throw new ProviderDataException("Failed to retrieve initial context for user: "
                + user.getUniqueID(), namingException);
        }
        IAttributeSet attSetImpl = getAttributeSet(providerId, user, providerContext, initialContext);
        if (updateTextAttributes) {
            // Resolves the locale before the comparison because isLocaleMatchToOrig reads its
            // language and so needs a non-null locale.
            locale = validateLocale(locale, new Locale(attSetImpl.getAttribute("com.sap.portal.pcd.unit.OriginalLocale")));
            boolean isLocalesMatch = isLocaleMatchToOrig(initialContext,locale,providerContext,providerId);

            addAttributesToProviderData(attributes, attSetImpl, locale, providerId,isLocalesMatch);
        } else {
            addAttributesToProviderData(attributes, attSetImpl, null, providerId,
                false);
        }
        saveAttributeSet(attSetImpl);
    }

    /**
     * This function will check this: have original locale and the new locale the same language at least - if yes update both locales, otherwise only attribute with 
     * the new locale
     * @param initialContext
     * @param locale
     * @param providerContext
     * @param providerID
     * @return whether the original locale has the same language as the given locale
     * @throws ProviderDataException
     */
    private static boolean isLocaleMatchToOrig(InitialContext initialContext, Locale locale,
        String providerContext, String providerID) throws ProviderDataException {
        Locale originalLocale = null;
        // The path is built with a literal slash, the same as URL_SEPARATOR.
        String validID = ContentProvidersStorage.createPCDAllowedId(providerID);
        String path = providerContext + "/" + validID;
        try {
            IAdminBase dgAdminBase = (IAdminBase) initialContext.lookup(path);
            ISwLogisticProperties swLogisticProperties = (ISwLogisticProperties) dgAdminBase
                .getImplementation("com.sap.portal.pcm.admin.ISwLogisticProperties");
            originalLocale = swLogisticProperties.getOriginalLocale();
        } catch (NamingException e) {
            logger.traceThrowableT(Severity.ERROR, "Failed to lookup provider in storage with ID: " + path,
                e);
            throw new ProviderDataException("Failed to lookup provider in storage with ID: " + path, e);
        }

        boolean res = false;
        // Only the language is compared: an original of en_US against en_GB gives true, en against
        // de gives false, and a null original locale gives false.
        if(originalLocale!=null && originalLocale.getLanguage()!=null && originalLocale.getLanguage().equals(locale.getLanguage())){
            res = true;
        }
        return  res;
    }

    private static void addAttributesToProviderData(Map<String, String> providerAttributes,
        IAttributeSet attSetImpl, Locale locale, String providerDataId, boolean isLocalesMatch) {
        // The write locale is reduced to its language, so text given for en_US is stored under en.
        Locale loc = null;
        if (locale != null) {
            loc = unifyLocale(locale);
        }
        Iterator<Map.Entry<String, String>> providerAttributesIterator = providerAttributes.entrySet().iterator();
        while (providerAttributesIterator.hasNext()) {
            Map.Entry<String, String> currentKeyVal = providerAttributesIterator
                .next();

            // Non-updatable keys are skipped without an error.
            if (attributeCanBeUpdated(currentKeyVal.getKey())) {
                String currentAttributeKey = addPrefixToKeyIfNeeded(currentKeyVal.getKey());
                if (null != currentKeyVal.getValue()) {
                    if (null == locale) {
                        attSetImpl.putAttribute(currentAttributeKey, currentKeyVal.getValue());
                    } else {
                        // For locale en_US, original locale en and ("label", "Hi"), the prefixed
                        // label is stored as "Hi" under en and, since the languages match, also
                        // under the empty locale.
                        attSetImpl.putAttribute(currentAttributeKey, loc, currentKeyVal.getValue());
                        if(isLocalesMatch){
                            attSetImpl.putAttribute(currentAttributeKey, IPcdAttribute.EMPTY_LOCALE, currentKeyVal.getValue());
                        }
                    }
                } else {
                    // A null value for a defaulted key writes the default as a plain attribute,
                    // even during a text update.
                    if (attributeWithDefaultValue(currentKeyVal.getKey())) {
                        putAttributeWithDefaultValue(attSetImpl, currentAttributeKey, currentKeyVal.getValue());
                    } else {
                        // Any other null value aborts the loop with IllegalArgumentException, so
                        // saveAttributeSet is not reached in either caller.
                        SimpleLogger.trace(Severity.ERROR, logger, "Updating the attributes of Provider Data "
                            + providerDataId + " FAILED because null was passed as the vlaue of the attribute "
                            + currentKeyVal.getKey() + " IllegalArgumentException will be thrown");
                        throw new IllegalArgumentException("Updating the attributes of Provider Data "
                            + providerDataId + " FAILED because null was passed as the vlaue of the attribute "
                            + currentKeyVal.getKey() + " IllegalArgumentException will be thrown");
                    }
                }

            }
        }
    }

    /**
     * Checked against the unprefixed key, which is the form used in nonUpdatableAttributes.
     */
    private static boolean attributeCanBeUpdated(String Attributekey) {
        return !nonUpdatableAttributes.contains(Attributekey);
    }

    public static boolean isProviderReadOnly(String providerId, IUser user, String providersContext)
        throws ProviderDataIdNotFoundException, ProviderDataException {
        // The provider is read-only unless the user holds admin_full_control or admin_owner on it.
        boolean isReadOnly = true;
        IAdminBase providerBase = null;
        try {
            InitialContext ic = getInitialContext(user, "com.sap.portal.pcm.Administration");
            String pcdAllowedId = createPCDAllowedId(providerId);
            providerBase = (IAdminBase) ic.lookup(providersContext + URL_SEPARATOR + pcdAllowedId);
            // Permissions are read from the object's IPermission implementation and checked for
            // this user only.
            IPermission perm = (IPermission) providerBase.getImplementation("com.sap.portal.pcm.admin.IPermission");

            if ((perm.isAllowed(user, "admin_full_control")
                || perm.isAllowed(user, "admin_owner"))) {
                isReadOnly = false;
            } else {
                isReadOnly = true;
            }
            return isReadOnly;

        } catch (NameNotFoundException nameNotFoundException) {
            SimpleLogger
                .traceThrowable(
                    Severity.ERROR,
                    logger,
                    "ContentProvidersStorage.isProviderReadOnly() failed when trying to read provider data from "
                        + providersContext + URL_SEPARATOR + providerId
                        + "because this id couldn't be found", nameNotFoundException);
            // A missing id becomes ProviderDataIdNotFoundException; every other naming failure is
            // wrapped in ProviderDataException below.
            throw new ProviderDataIdNotFoundException("failed to read data from " + providersContext
                + URL_SEPARATOR + providerId + " FAILED", nameNotFoundException);
        } catch (NamingException namingException) {
            SimpleLogger.traceThrowable(Severity.ERROR, logger,
                "ContentProvidersStorage.isProviderReadOnly() failed when trying to read provider data from "
                    + providersContext + URL_SEPARATOR + providerId, namingException);
            throw new ProviderDataException(namingException);
        }

    }

} // ContentProvidersStorage
