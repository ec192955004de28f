/*
 * Holds the generic layer's settings in one shared instance that other code reads through getters.
 * init builds the author-attribute table and fetches the trace. updateConfiguration re-fetches the
 * trace and parses the properties, most of them with a string default. It also resolves the trace
 * locations. When the indexed-search flag changes between two updates, it either clears the
 * indexing registry in the PCD naming tree or sends JMS messages to a request queue.
 * getConfigurationParameters reports a subset of the current values as strings, and shutdown drops
 * the trace, several locations and the author attributes.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.transport.IImportDescriptor.OverwriteMode;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * This class stores all the configuration of the generic layer.
 */
public class GlConfiguration implements IConfigurable {
    /**
     * Resolved below the PCD root context by deleteIndexRegistry; the subcontext is created there
     * if the lookup does not find it.
     */
    private static final String INDEXING_REGISTRY_PATH = "com.sap.portal.system/pcm_indexing_instanceRegistry";
    /**
     * When the policy equals this value, updateConfiguration sends a single JMS message without an
     * instance id instead of one message per indexing instance.
     */
    private static final String INDEX_POLICY_SHARED = "SHARED";
    /*
     * JMS related constants
     */
    private static final String INSTANCE_ID_JMS_ATTRIBUTE = "instanceId";
    /**
     * JNDI names looked up in initQueue to get the connection factory and the request queue for
     * the indexing change messages.
     */
    private static final String FACTORY_JNDI = "jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory";
    private static final String REQUEST_QUEUE_JNDI = "jmsqueues/default/PcmIndexingChangeListenerQueue";

    /**
     * Product code for trace-messages of the PCD
     */
    public static final String TRACE_ID_GL_ACCESS = "Gl.Access";

    /**
     * Product code for trace messages which are connected with the Aspects
     */
    public static final String TRACE_ID_ASPECT = "Gl.Aspect";

    /**
     * Product code for trace-messages concerning the notifications which are related to some object changes
     */
    public static final String TRACE_ID_OBJECT_NOTIFICATION = "Gl.Notification.Object";

    /**
     * Product code for trace-messages concerning the notifications which are related to events
     */
    public static final String TRACE_ID_EVENT_NOTIFICATION = "Gl.EventHandling";

    /**
     * Product code for trace-messages concerning cleanups of the Personalization storage
     */
    public static final String TRACE_ID_PERS_CLEANUP = "Gl.PersCleanup";

    /**
     * Product code for trace-messages concerning the import and export of objects
     */
    public static final String TRACE_ID_TRANSPORT = "Gl.Transport";

    /**
     * Product code for trace-messages concerning schema definition
     */
    public static final String TRACE_ID_GL_SCHEMA = "Gl.SchemaHandling";

    /**
     * Product code for trace-messages concerning the automatic user configuuration
     */
    public static final String TRACE_ID_UCD = "Gl.Ucd";

    /**
     * Each property key below is paired with a DEFAULT_ string, which is passed to
     * configuration.getProperty and parsed like a value read from the configuration; this one is
     * parsed with Integer.valueOf, so it must fit an int.
     */
    final public static String PERS_CLEANUP_HEARTBEAT = "Pcd.Gl.PersCleanupHeartbeat";
    final public static String DEFAULT_PERS_CLEANUP_HEARTBEAT = "300000"; // 5min
    /**
     * Flags are parsed with Boolean.valueOf, which gives true only for "true" in any letter case,
     * so a misspelled value such as "yes" turns the flag off rather than failing.
     */
    final public static String PERMISSION_CHECK_ACTIVE = "Pcd.Gl.PermissionCheck";
    final public static String DEFAULT_PERMISSION_CHECK = "true";
    final public static String PERMISSION_CHECK_IGNORE_NULL_USERS = "Pcd.Gl.IgnoreNullUsers";
    final public static String DEFAULT_PERMISSION_CHECK_IGNORE_NULL_USERS = "false";
    final public static String SYSTEM_USER_NAME = "Pcd.Gl.SystemUserName";
    final public static String DEFAULT_SYSTEM_USER_NAME = "pcd_service";
    final public static String ANONYMOUS_AUTHORS = "Pcd.Gl.AnonymousAuthorsForExport";
    final public static String DEFAULT_ANONYMOUS_AUTHORS = "false";
    final public static String IMPORT_TRIM_DOUBLE = "Pcd.Gl.Import.TrimDoubleValues";
    final public static String DEFAULT_IMPORT_TRIM_DOUBLE = "true";
    final public static String IMPORT_FORCE_TAKE_LOCKS = "Pcd.Gl.Import.ForceTakeLocksOnOverwrite";
    final public static String DEFAULT_IMPORT_FORCE_TAKE_LOCKS = "true";
    /**
     * Parsed as a long in updateConfiguration; the same default also initializes the field, so the
     * getter returns 1 before the first update.
     */
    final public static String TRANSPORT_OBJECTS_IN_TRANSACTION = "Pcd.Transport.ObjectsInTransaction";
    final public static String DEFAULT_TRANSPORT_OBJECTS_IN_TRANSACTION = "1";
    final public static String IMPORT_OVERWRITE_MODE = "Pcd.Transport.OverwriteMode";
    /**
     * The only default that is an enum rather than a string; it initializes the field and is the
     * fallback when the configured text does not match a mode.
     */
    final public static OverwriteMode DEFAULT_IMPORT_OVERWRITE_MODE = OverwriteMode.FORCE;
    final public static String ACL_CACHE_VALIDITY = "Pcd.Gl.AclCacheValidityTime";
    final public static String ACL_CACHE_LENGTH = "Pcd.Gl.AclCacheMaxLength";
    /**
     * Both ACL defaults are numeric strings: the validity is parsed as a long, the length as an
     * int.
     */
    final public static String DEFAULT_ACL_CACHE_VALITITY = "30000";
    final public static String DEFAULT_ACL_CACHE_LENGTH = "5";
    final public static String USE_CLONE_ON_DEMAND = "Pcd.Gl.UseCloneOnDemand";
    final public static String DEFAULT_USE_CLONE_ON_DEMAND = "true";
    final public static String USE_STACKED_ATTRIBUTES = "Pcd.Gl.UseStackedAttributes";
    final public static String DEFAULT_USE_STACKED_ATTRIBUTES = "true";
    final public static String DROP_VIRTUAL_TREES = "Pcd.Gl.DropVirtualTrees";
    final public static String DEFAULT_DROP_VIRTUAL_TREES = "false";
    final public static String COPY_VIRTUAL_CHILDREN_AS_DELTA_LINKS = "Pcd.Gl.CopyVirtualChildrenAsDeltalink";
    final public static String DEFAULT_COPY_VIRTUAL_CHILDREN_AS_DELTA_LINKS = "true";
    final public static String INITIAL_SIZE_OF_PL_ATTRIBUTES = "Pcd.Gl.InitialSizeOfPlAttributes";
    final public static String DEFAULT_INITIAL_SIZE_OF_PL_ATTRIBUTES = "16";
    final public static String PERS_ROOT_CACHE = "Pcd.Gl.PersonalizationRootCache";
    final public static String DEFAULT_PERS_ROOT_CACHE = "false";
    final public static String VERSION_CONTROL_ENABLED = "Pcd.Gl.VersionControlEnabled";
    final public static String DEFAULT_VERSION_CONTROL_ENABLED = "false";
    final public static String CACHE_VERSION_CONTROL_INFO = "Pcd.Gl.CacheVersionControlInfo";
    final public static String DEFAULT_CACHE_VERSION_CONTROL_INFO = "true";
    /**
     * The indexing keys are read the same way as the others but have no "Pcd." prefix.
     */
    final public static String INDEX_POLICY = "index.policy";
    final public static String DEFAULT_INDEX_POLICY = INDEX_POLICY_SHARED;
    /**
     * Parsed as a long; the getter does not convert it.
     */
    final public static String INSTANCE_DOWNTIME = "instance.downtime";
    final public static String DEFAULT_INSTANCE_DOWNTIME = "21600000";
    /**
     * Given in minutes and multiplied by 60000 during the update, so the default 5 becomes 300000.
     */
    final public static String INDEXING_STARTUP_DELAY_MINUTES = "indexing.startup.delay.minutes";
    final public static String DEFAULT_INDEXING_STARTUP_DELAY_MINUTES = "5";
    /**
     * Only a change of this value between two updates triggers the registry cleanup or the JMS
     * messages; the default keeps indexed search off.
     */
    final public static String INDEXED_SEARCH_ACTIVE = "indexed.search.active";
    final public static String DEFAULT_INDEXED_SEARCH_ACTIVE = "false";
    final public static String MAINTAIN_NON_UNIT_TECHNICAL_ATTRIBUTES = "maintain.nonunit.technical.attributes";
    final public static String DEFAULT_MAINTAIN_NON_UNIT_TECHNICAL_ATTRIBUTES = "false";

    /**
     * Trace locations are null until updateConfiguration resolves them from the trace.
     */
    private ILocation accessLocation;
    private ILocation aspectLocation;
    private ILocation objectNotifLocation;
    private ILocation eventNotifLocation;
    private ILocation persCleanupLocation;
    private ILocation transportLocation;
    private ILocation schemaLocation;
    private ILocation ucdLocation;
    private boolean permissionCheck;
    private boolean ignoreNullUsers;
    private String systemUserName;
    private boolean anonymousAuthors;
    private int persCleanupHeartbeat;
    private long aclCacheValidity;
    private int aclCacheLength;
    private boolean persRootCache;
    private boolean useCloneOnDemand;
    private boolean useStackedAttributes;
    private boolean dropVirtualTrees;
    private boolean copyVirtualChildrenAsDeltalinks;
    private int initialSizeOfPlAttributes;
    private boolean versionControlEnabled;
    private boolean cacheVersionControlInfo;
    /**
     * Raw table built by init, mapping each author attribute key to the value used when owners are
     * made anonymous; null after shutdown.
     */
    private Hashtable authorAttributes;
    /**
     * Taken from Pcd in init and again at the start of each update; null after shutdown.
     */
    private ITrace trace;
    /**
     * These initializers give the getters values before the first updateConfiguration; the fields
     * without one hold Java defaults (false, 0 or null) until then.
     */
    private boolean importTrimDouble = true;
    private boolean importForceTakeLocksOnOverwrite = true;
    private long transportObjectsInTransaction = Long.valueOf(DEFAULT_TRANSPORT_OBJECTS_IN_TRANSACTION);
    private OverwriteMode importOverwriteMode = DEFAULT_IMPORT_OVERWRITE_MODE;
    private String indexPolicy = DEFAULT_INDEX_POLICY;
    private long instanceDowntime;
    private long indexingStartupDelayMillis;
    /**
     * Null means no update has run yet, which lets updateConfiguration tell a real change of the
     * flag apart from the first reading; the getter maps null to false.
     */
    private Boolean indexedSearchActive = null;
    /**
     * Set by initQueue and closed in the finally block of updateConfiguration after the messages
     * are sent.
     */
    private QueueConnection queueConnection = null;
    private Queue requestQueue;
    private boolean maintainNonUnitTechnicalAttributes;

    /**
     * Singleton Pattern: ensures that only one instance of the configuration is used.
     */
    private static final GlConfiguration INSTANCE = new GlConfiguration();

    /**
     * @return Single instance of the GlConfiguration
     */
    public static GlConfiguration getInstance() {
        // The instance is created eagerly when the class loads, so every caller gets the same
        // object and sees the same settings.
        return INSTANCE;
    }

    /**
     * Private Constructor. Ensures that there is only one instance of the GlConfiguration.
     */
    private GlConfiguration() {
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#init()
     */
    public void init() {
        // A fresh table on each call replaces any earlier one; each of the three keys maps to the
        // same fixed value.
        authorAttributes = new Hashtable();
        authorAttributes.put("com.sap.portal.pcd.gl.Responsible", "ACME");
        authorAttributes.put("com.sap.portal.pcd.gl.CreatedBy", "ACME");
        authorAttributes.put("com.sap.portal.pcd.gl.LastChangedBy", "ACME");

        // updateConfiguration fetches the trace again itself, so its messages do not depend on
        // init having run first.
        trace = Pcd.getInstance().getTrace();
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#getName()
     */
    public String getName() {
        return "PCD Generic Layer";
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#getConfigurationParameters()
     */
    public List<Parameter> getConfigurationParameters() {
        // A new list is built on every call, so callers may change it freely; the
        // virtual-children, initial-size, version-control-enabled and indexing settings are not
        // part of it.
        Vector<Parameter> pars = new Vector<Parameter>();
        // Concatenating with an empty string turns the boolean into "true" or "false", the same
        // text that Boolean.valueOf reads back.
        pars.add(new Parameter(PERMISSION_CHECK_ACTIVE, permissionCheck +""));
        pars.add(new Parameter(PERMISSION_CHECK_IGNORE_NULL_USERS, ignoreNullUsers +""));
        
        // Passed as it is, so the value is null if no update has run yet.
        pars.add(new Parameter(SYSTEM_USER_NAME, systemUserName));
        pars.add(new Parameter(ANONYMOUS_AUTHORS, anonymousAuthors +""));
        pars.add(new Parameter(IMPORT_TRIM_DOUBLE, String.valueOf(importTrimDouble)));
        pars.add(new Parameter(IMPORT_FORCE_TAKE_LOCKS, String.valueOf(importForceTakeLocksOnOverwrite)));
        // The mode is never null here: it starts at the default and is reset to the default
        // whenever parsing fails.
        pars.add(new Parameter(IMPORT_OVERWRITE_MODE, importOverwriteMode.toString()));
        pars.add(new Parameter(TRANSPORT_OBJECTS_IN_TRANSACTION, String.valueOf(transportObjectsInTransaction)));
        pars.add(new Parameter(ACL_CACHE_LENGTH, aclCacheLength+""));
        pars.add(new Parameter(ACL_CACHE_VALIDITY, aclCacheValidity +""));
        pars.add(new Parameter(CACHE_VERSION_CONTROL_INFO, cacheVersionControlInfo+""));
        pars.add(new Parameter(PERS_CLEANUP_HEARTBEAT, persCleanupHeartbeat+""));
        pars.add(new Parameter(PERS_ROOT_CACHE, persRootCache +""));
        pars.add(new Parameter(USE_CLONE_ON_DEMAND, useCloneOnDemand +""));
        pars.add(new Parameter(USE_STACKED_ATTRIBUTES, useStackedAttributes +""));
        pars.add(new Parameter(DROP_VIRTUAL_TREES, dropVirtualTrees +""));
        pars.add(new Parameter(MAINTAIN_NON_UNIT_TECHNICAL_ATTRIBUTES, maintainNonUnitTechnicalAttributes +""));
        return pars;
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#updateConfiguration(com.torberel.portal.pcd.config.IConfiguration)
     */
    public void updateConfiguration(IConfiguration configuration) {

        // The trace is refreshed first because the warnings and the location lookups below use it.
        trace = Pcd.getInstance().getTrace();

        String permissionProp = configuration.getProperty(PERMISSION_CHECK_ACTIVE, DEFAULT_PERMISSION_CHECK);
        permissionCheck = Boolean.valueOf(permissionProp).booleanValue();
        // Any value other than "true" disables the checks, and a severity-1 message is written to
        // the admin location together with the property to set.
        if (!permissionCheck) {
            trace.message(1, Pcd.getInstance().getAdminLocation(), "PERMISSION CHECKS ARE DEACTIVATED! ", "It is recommended to activate permission checks. ", "Please set PCD configuration property " + PERMISSION_CHECK_ACTIVE + " = true.");
        }

        String permissionPropNullUsers = configuration.getProperty(PERMISSION_CHECK_IGNORE_NULL_USERS, DEFAULT_PERMISSION_CHECK_IGNORE_NULL_USERS);
        ignoreNullUsers = Boolean.valueOf(permissionPropNullUsers).booleanValue();
        // The opposite sense to the check above: here a value of "true" triggers the warning.
        if (ignoreNullUsers) {
            trace.message(1, Pcd.getInstance().getAdminLocation(), "PCD CAN BE ACCESSED WITHOUT USER. ", "It is recommended to ajust the PCD configuration. ", "Please set PCD configuration property " + PERMISSION_CHECK_IGNORE_NULL_USERS + " = false.");
        }
        systemUserName = configuration.getProperty(SYSTEM_USER_NAME, DEFAULT_SYSTEM_USER_NAME);

        String anonymousAuthorsProp = configuration.getProperty(ANONYMOUS_AUTHORS, DEFAULT_ANONYMOUS_AUTHORS);
        anonymousAuthors = Boolean.valueOf(anonymousAuthorsProp).booleanValue();

        // The locations are looked up again on every update, so they always come from the trace
        // fetched above.
        accessLocation = trace.getLocation(TRACE_ID_GL_ACCESS);
        aspectLocation = trace.getLocation(TRACE_ID_ASPECT);
        eventNotifLocation = trace.getLocation(TRACE_ID_EVENT_NOTIFICATION);
        objectNotifLocation = trace.getLocation(TRACE_ID_OBJECT_NOTIFICATION);
        persCleanupLocation = trace.getLocation(TRACE_ID_PERS_CLEANUP);
        transportLocation = trace.getLocation(TRACE_ID_TRANSPORT);
        schemaLocation = trace.getLocation(TRACE_ID_GL_SCHEMA);
        ucdLocation = trace.getLocation(TRACE_ID_UCD);


        String importTrimDoubleProp = configuration.getProperty(IMPORT_TRIM_DOUBLE, DEFAULT_IMPORT_TRIM_DOUBLE);
        importTrimDouble = Boolean.valueOf(importTrimDoubleProp).booleanValue();
        String importForceTakeLocksProp = configuration.getProperty(IMPORT_FORCE_TAKE_LOCKS, DEFAULT_IMPORT_FORCE_TAKE_LOCKS);
        importForceTakeLocksOnOverwrite = Boolean.valueOf(importForceTakeLocksProp).booleanValue();
        String aclCacheValidityProp = configuration.getProperty(ACL_CACHE_VALIDITY, DEFAULT_ACL_CACHE_VALITITY);
        String aclCacheLengthProp = configuration.getProperty(ACL_CACHE_LENGTH, DEFAULT_ACL_CACHE_LENGTH);
        // A non-numeric value throws NumberFormatException out of updateConfiguration, so the
        // settings read after this point keep their previous values; the same holds for the other
        // numeric parses below.
        aclCacheValidity = Long.valueOf(aclCacheValidityProp).longValue();
        aclCacheLength = Integer.valueOf(aclCacheLengthProp).intValue();

        String persRootCacheProp = configuration.getProperty(PERS_ROOT_CACHE, DEFAULT_PERS_ROOT_CACHE);
        persRootCache = Boolean.valueOf(persRootCacheProp).booleanValue();
        String useCloneOnDemandProp = configuration.getProperty(USE_CLONE_ON_DEMAND, DEFAULT_USE_CLONE_ON_DEMAND);
        useCloneOnDemand = Boolean.valueOf(useCloneOnDemandProp).booleanValue();
        String useStackedAttributesProp = configuration.getProperty(USE_STACKED_ATTRIBUTES, DEFAULT_USE_STACKED_ATTRIBUTES);
        useStackedAttributes = Boolean.valueOf(useStackedAttributesProp).booleanValue();
        String dropVirtualTreesProp = configuration.getProperty(DROP_VIRTUAL_TREES, DEFAULT_DROP_VIRTUAL_TREES);
        dropVirtualTrees = Boolean.valueOf(dropVirtualTreesProp).booleanValue();
        String copyVirtualChildrenAsDeltalinksProp = configuration.getProperty(COPY_VIRTUAL_CHILDREN_AS_DELTA_LINKS, DEFAULT_COPY_VIRTUAL_CHILDREN_AS_DELTA_LINKS);
        copyVirtualChildrenAsDeltalinks = Boolean.valueOf(copyVirtualChildrenAsDeltalinksProp).booleanValue();
        String initialSizeOfPlAttributesProp = configuration.getProperty(INITIAL_SIZE_OF_PL_ATTRIBUTES, DEFAULT_INITIAL_SIZE_OF_PL_ATTRIBUTES);
        // Parsed as an int, default 16; exposed only through getInitialSizeOfPlAttributes.
        initialSizeOfPlAttributes = Integer.valueOf(initialSizeOfPlAttributesProp).intValue();
        String persCleanupProp = configuration.getProperty(PERS_CLEANUP_HEARTBEAT, DEFAULT_PERS_CLEANUP_HEARTBEAT);
        persCleanupHeartbeat = Integer.valueOf(persCleanupProp).intValue();

        String cacheVersionControlInfoProp = configuration.getProperty(CACHE_VERSION_CONTROL_INFO, DEFAULT_CACHE_VERSION_CONTROL_INFO);
        cacheVersionControlInfo = Boolean.valueOf(cacheVersionControlInfoProp).booleanValue();
        String versionControlEnabledProp = configuration.getProperty(VERSION_CONTROL_ENABLED, DEFAULT_VERSION_CONTROL_ENABLED);
        versionControlEnabled = Boolean.valueOf(versionControlEnabledProp).booleanValue();

        // indexing relevant parameters

        indexPolicy = configuration.getProperty(INDEX_POLICY, DEFAULT_INDEX_POLICY);

        // The local variable shadows the field, hence the explicit this when storing the parsed
        // long.
        String instanceDowntime = configuration.getProperty(INSTANCE_DOWNTIME, DEFAULT_INSTANCE_DOWNTIME);
        this.instanceDowntime = Long.valueOf(instanceDowntime);

        String indexingStartupDelayMinutes = configuration.getProperty(INDEXING_STARTUP_DELAY_MINUTES, DEFAULT_INDEXING_STARTUP_DELAY_MINUTES);
        // Example: "5" is parsed to 5 and multiplied below to 5 * 60000 = 300000.
        indexingStartupDelayMillis = Long.valueOf(indexingStartupDelayMinutes);
        indexingStartupDelayMillis = indexingStartupDelayMillis * 60000;

        String indexedSearchActive = configuration.getProperty(INDEXED_SEARCH_ACTIVE, DEFAULT_INDEXED_SEARCH_ACTIVE);
        // The Boolean from valueOf is unboxed into a primitive so it can be compared with the
        // previous value held in the field.
        boolean indexedSearchActiveBoolean = Boolean.valueOf(indexedSearchActive);
        // Cleanup runs only on a change from true to false; on the first update the field is still
        // null, so neither this branch nor the sending branch runs.
        if (!indexedSearchActiveBoolean && (this.indexedSearchActive != null) && this.indexedSearchActive) {
            deleteIndexRegistry();
        } else {
            // check property changes
            if (indexedSearchActiveBoolean && (this.indexedSearchActive != null) && !this.indexedSearchActive) {
                // This local shadows the field just read; the policy that decides between one
                // message and one message per instance comes from Administration.
                String indexPolicy = Administration.getInstance().getIndexPolicy();
                try {
                    // Must run before sendJms, which uses the connection and queue set here.
                    initQueue();
                    if (INDEX_POLICY_SHARED.equals(indexPolicy)) {
                        // An empty id makes sendJms leave out the instanceId property.
                        sendJms("");
                    } else {
                        // One message per returned id; an empty array sends nothing.
                        Integer[] instanceIds = Administration.getInstance().getIndexingInstanceIds();
                        for (int i = 0; i < instanceIds.length; i++) {
                            Integer instanceId = instanceIds[i];
                            sendJms(instanceId.toString());
                        }
                    }
                } catch (NamingException ne) {
                    // Naming and JMS errors are only traced, so the update goes on and the new
                    // flag is still stored below.
                    trace.message(1, Pcd.getInstance().getAdminLocation(), "Error while sending JMS message.", ne);
                } catch (JMSException jmsException) {
                    trace.message(1, Pcd.getInstance().getAdminLocation(), "Error while sending JMS message.", jmsException);
                } finally {
                    // The connection is closed whether sending worked or not; it is null here only
                    // if initQueue has never created one.
                    if (queueConnection != null) {
                        try {
                            queueConnection.close();
                        } catch (JMSException e) {
                            trace.message(1, Pcd.getInstance().getAdminLocation(), "Could not close JMS Queue connection");
                        }
                    }
                }
            }
        }
        // Stored only after the change handling, so the next update compares against this value.
        this.indexedSearchActive = indexedSearchActiveBoolean;

        String transportObjectsInTransactionProp = configuration.getProperty(TRANSPORT_OBJECTS_IN_TRANSACTION, DEFAULT_TRANSPORT_OBJECTS_IN_TRANSACTION);
        transportObjectsInTransaction = Long.valueOf(transportObjectsInTransactionProp).longValue();

        // Read without a default: a null or empty value leaves the current mode in place, which
        // may be the default or a mode set by an earlier update.
        String importOverwriteModeProperty = configuration.getProperty(IMPORT_OVERWRITE_MODE);
        if (importOverwriteModeProperty != null && !"".equals(importOverwriteModeProperty)) {
            importOverwriteMode = OverwriteMode.getOverwriteModeByString(importOverwriteModeProperty);
            // An unrecognized string gives null; the default is then restored and a severity-2
            // message lists the three allowed modes.
            if (importOverwriteMode == null) {
                importOverwriteMode = DEFAULT_IMPORT_OVERWRITE_MODE;
                StringBuilder sb = new StringBuilder(150);
                sb.append("Invalid import overwrite mode property set in configuration: ");
                sb.append(importOverwriteModeProperty);
                sb.append(". Allowed properties are: ");
                sb.append(OverwriteMode.FORCE.toString()).append(", ");
                sb.append(OverwriteMode.UPDATE.toString()).append(", ");
                sb.append(OverwriteMode.NO_OVERWRITE.toString());
                sb.append(". Using default: ").append(importOverwriteMode).append(".");
                trace.message(2, Pcd.getInstance().getAdminLocation(), sb.toString());
            }
        }

        String maintainNonUnitTechnicalAttributesProp = configuration.getProperty(MAINTAIN_NON_UNIT_TECHNICAL_ATTRIBUTES, DEFAULT_MAINTAIN_NON_UNIT_TECHNICAL_ATTRIBUTES);
        maintainNonUnitTechnicalAttributes = Boolean.valueOf(maintainNonUnitTechnicalAttributesProp).booleanValue();

    }

    /**
     * Removes all entries of the indexing instance registry; naming errors are ignored.
     */
    private void deleteIndexRegistry() {
        // Opens the PCD root context, finds or creates the registry subcontext, and destroys each
        // child listed under it.
        try {
            IPcdContext ctx = getPcdRootContext();
            ctx = lookupOrCreateSubContext(ctx, INDEXING_REGISTRY_PATH);
            NamingEnumeration<NameClassPair> ne = ctx.list("");
            while (ne.hasMoreElements()) {
                NameClassPair nameClassPair = ne.nextElement();
                // The pair is made relative so that getName yields a name that destroySubcontext
                // resolves against the registry context; the original flag is restored afterwards.
                boolean isRelative = nameClassPair.isRelative();
                nameClassPair.setRelative(true);
                String name = nameClassPair.getName();
                ctx.destroySubcontext(name);
                nameClassPair.setRelative(isRelative);
            }
        } catch (NamingException ne) {
        }
    }

    /**
     * @return true if permission checks are activated, else false
     */
    public boolean permissionCheckActive() {
        return permissionCheck;
    }

    /**
     * @return true if the PCD can be accessed without user
     */
    public boolean permissionCheckIgnoreNullUsers() {
        return ignoreNullUsers;
    }

    /**
     * @return login name of the system user
     */
    public String getSystemUserName() {
        return systemUserName;
    }

    /**
     * @return true => owners of objects of the complete hierarchy of the exported object are ignored, false =>
     *         proper owners are exported
     */
    public boolean makeOwnersAnonymous() {
        return anonymousAuthors;
    }

    /**
     * @return Hashtable with the author attributes and their anonymous values
     */
    public Hashtable getAuthorAttributes() {
        return authorAttributes;
    }

    /**
     * @return heartbeat of the personalization cleanup (milliseconds)
     */
    public int getPersCleanupHeartbeat() {
        return persCleanupHeartbeat;
    }

    /**
     * @return location for traces concerning aspects.
     */
    public ILocation getAspectLocation() {
        return aspectLocation;
    }

    /**
     * @return location for traces concerning event notifications
     */
    public ILocation getEventNotifLocation() {
        return eventNotifLocation;
    }

    /**
     * @return location for traces concerning notifications on specific object changes
     */
    public ILocation getObjectNotifLocation() {
        return objectNotifLocation;
    }

    /**
     * @return location for traces concerning access
     */
    public ILocation getAccessLocation() {
        return accessLocation;
    }

    /**
     * @return location for traces concerning the cleanup of the personalization storage
     */
    public ILocation getPersCleanupLocation() {
        return persCleanupLocation;
    }

    /**
     * @return location for traces concerning schema definitions
     */
    public ILocation getSchemaLocation() {
        return schemaLocation;
    }

    /**
     * @return location for traces concerning automatic user configuration
     */
    public ILocation getUcdLocation() {
        return ucdLocation;
    }

    /**
     * @return true if double values shall be trimmed on import
     */
    public boolean isImportTrimDouble() {
        return importTrimDouble;
    }

    /**
     * @return <code>true</code>: In case of overwrite the locks have to be taken over automatically
     */
    public boolean isImportForceTakeLocksOnOverwrite() {
        return importForceTakeLocksOnOverwrite;
    }

    /**
     * @return {@link OverwriteMode} of the import.
     */
    public OverwriteMode getImportOverwriteMode() {
        return importOverwriteMode;
    }

    /**
     * @return number of transferred objects in a transport transaction
     */
    public long getTransportObjectsInTransaction() {
        return transportObjectsInTransaction;
    }

    /**
     * @return number of milliseconds in which the information of the acl-cache is valid
     */
    public long getAclCacheValidity() {
        return aclCacheValidity;
    }

    /**
     * @return maximal number of entries in the acl-cache
     */
    public int getAclCacheMaxLength() {
        return aclCacheLength;
    }

    /**
     * @return true if version control information shall be cached
     */
    public boolean cacheVersionControlInfo() {
        return cacheVersionControlInfo;
    }

    /**
     * @return true if version control is enabled
     */
    public boolean isVersionControlEnabled() {
        return versionControlEnabled;
    }

    /**
     * @return true if the personalization root cache shall be used
     */
    public boolean getPersRootCache() {
        return persRootCache;
    }

    /**
     * @return true if clone on demand technology shall be used
     */
    public boolean getUseCloneOnDemand() {
        return useCloneOnDemand;
    }

    /**
     * @return true if stacked attributes shall be used
     */
    public boolean getUseStackedAttributes() {
        return useStackedAttributes;
    }

    /**
     * @return true if virtual trees shall be dropped
     */
    public boolean getDropVirtualTrees() {
        return dropVirtualTrees;
    }

    /**
     * @return true if virtual children shall be copied as delta links
     */
    public boolean getCopyVirtualChildrenAsDeltalinks() {
        return copyVirtualChildrenAsDeltalinks;
    }

    /**
     * Returns the value parsed as an int from the configuration, default 16, or 0 before the first
     * update.
     */
    public int getInitialSizeOfPlAttributes() {
        return initialSizeOfPlAttributes;
    }

    /**
     * @return location for transport traces
     */
    public ILocation getTransportLocation() {
        return transportLocation;
    }

    /**
     * @see com.torberel.portal.pcd.config.IConfigurable#shutdown()
     */
    public void shutdown() {

        // The cleared location getters return null from here until the next updateConfiguration
        // resolves them again.
        accessLocation = null;
        aspectLocation = null;
        eventNotifLocation = null;
        objectNotifLocation = null;
        persCleanupLocation = null;
        transportLocation = null;
        authorAttributes = null;
        trace = null;
    }

    /**
     * @return value of the index policy
     */
    public String getIndexPolicy() {
        return indexPolicy;
    }

    /**
     * @return value of the instance downtime
     */
    public long getInstanceDowntime() {
        return instanceDowntime;
    }

    /**
     * @return true when the indexed search is active
     */
    public boolean getIndexedSearchActive() {
        // Before the first update no value exists, so the search is reported as inactive.
        if (indexedSearchActive == null) {
            return false;
        }
        return indexedSearchActive;
    }

    /**
     * @return value of the indexing startup delay in milliseconds
     */
    public long getIndexingStartupDelayMillis() {
        return indexingStartupDelayMillis;
    }
    
    /**
     * @return true when the technical attributes of links and deltalinks that are not marked as units shall be maintained
     */
    public boolean isMaintainNonUnitTechnicalAttributes() {
        return maintainNonUnitTechnicalAttributes;
    }

    /**
     * @return Root context of PCD with the service user as security principal, if available
     * @throws NamingException
     */
    private static IPcdContext getPcdRootContext() throws NamingException {
        // Builds a naming environment with the PCD context factory and, when available, the
        // service user as security principal.
        InitialContext initialContext = null;
        Hashtable<Object, Object> pcdEnv = new Hashtable<Object, Object>(2);
        Object serviceUser = Pcd.getInstance().getServiceUser();
        // Without a service user the environment holds only the factory entry.
        if (serviceUser != null) {
            pcdEnv.put(Context.SECURITY_PRINCIPAL, serviceUser);
        }
        pcdEnv.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
        initialContext = new InitialContext(pcdEnv);

        // Looking up the empty name returns the root context itself.
        return (IPcdContext) initialContext.lookup("");
    }

    /**
     * Returns the existing subcontext or creates it when the lookup throws NameNotFoundException;
     * any other NamingException reaches the caller.
     */
    private static IPcdContext lookupOrCreateSubContext(IPcdContext ctx, String subCtxName) throws NamingException {
        IPcdContext subCtx;
        try {
            subCtx = (IPcdContext) ctx.lookup(subCtxName);
        } catch (NameNotFoundException nabEx) {
            subCtx = (IPcdContext) ctx.createSubcontext(subCtxName);
        }
        return subCtx;
    }

    private void initQueue() throws JMSException, NamingException {
        Properties properties = new Properties();
        // Uses a separate InitialContext with its own factory, not the PCD one, to find the JMS
        // objects.
        properties.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        Context ctx = new InitialContext(properties);
        QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup(FACTORY_JNDI);
        requestQueue = (Queue) ctx.lookup(REQUEST_QUEUE_JNDI);
        // The connection is not started; a JMS connection only has to be started to receive
        // messages, not to send them.
        queueConnection = factory.createQueueConnection();
    }

    private void sendJms(String instanceId) throws JMSException {
        // A non-transacted session, so each send takes effect at once; the acknowledge mode only
        // matters to consumers.
        QueueSession session = queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
        QueueSender sender = session.createSender(requestQueue);
        ObjectMessage msg = session.createObjectMessage();
        // An empty id leaves the message without an instanceId property.
        if (!"".equals(instanceId)) {
            msg.setStringProperty(INSTANCE_ID_JMS_ATTRIBUTE, instanceId);
        }
        // The payload is a list with one entry whose key is the empty string and whose value is
        // the byte 0.
        ArrayList<Map.Entry<String, Byte>> urlsList = new ArrayList<Map.Entry<String, Byte>>();
        urlsList.add(new AbstractMap.SimpleEntry<String, Byte>("", Byte.valueOf((byte) 0)));
        msg.setObject(urlsList);
        // The string property names this class as the sender of the message.
        msg.setStringProperty("Sender App", "GlConfiguration");
        sender.send(msg);
        // Each message uses its own session, and closing the session also closes its sender.
        session.close();
    }
}
