package com.torberel.portal.pcd.gl.admin;

import com.sap.portal.locks.ILockManagerFactory;
import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.torberel.portal.acl.IAclFactory;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.AclHandleFactory;
import com.torberel.portal.pcd.gl.IJndiProxy;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IPcdObjectFactory;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdGlObject;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdSchemaManager;
import com.torberel.portal.pcd.gl.PcdShutdownManager;
import com.torberel.portal.pcd.gl.VersionControlException;
import com.torberel.portal.pcd.gl.VersionControlUnavailableException;
import com.torberel.portal.pcd.gl.internal.IDiProxy;
import com.torberel.portal.pcd.gl.internal.IDiProxyRegistry;
import com.torberel.portal.pcd.gl.internal.IPcdThreadSystem;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.nzdm.IPcdRecordingApplication;
import com.torberel.portal.pcd.gl.text.ITextContainerProxy;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.pl.IEnqueueProxy;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.softcache.ISoftCachesAdministration;
import com.torberel.portal.transport.ITransport;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Enumeration;
import java.util.Set;

import javax.naming.NamingException;

/** 
 * This is a facade for all Pcd layers subsumed in the Generic Layer namespace.<br>
 * <br>
 * This class provides singleton behavior for its instances.<br>
 * <br>
 * Pcd requires a lot of initialization parameters and takes a snapshot of the GL configuration.
 * You must explicitly call {@link #shutdown()} before performing a new initialization. 
 * A repeated initialization without a prior shutdown issues a warning.<br>
 */
public class Pcd implements IDiProxyRegistry {
	
	/**
	 * This is the id for the Pcd administration trace location.
	 */
	public static final String GL_ADMIN_TRACE_ID = "Gl.Admin";
	
	/**
	 * This is the id for the Pcd ACL cache trace location.
	 */
	public static final String GL_ACL_CACHE_TRACE_ID = "Gl.AclCache";
	
	/**
	 * This is the id for the Pcd ACL trace location.
	 */
	public static final String GL_ACL_TRACE_ID = "Gl.Acl";
	
	/**
	 * This is the id for the Pcd Softcache transaction trace location.
	 */	
	public static final String GL_TRANSACTION_TRACE_ID = "SoftCache.Access";
	
	/**
	 * This is the static instance which represents the Pcd facade.
	 */
	private static final Pcd INSTANCE = new Pcd();
	
	/**
	 * Gets the Pcd facade.
	 * @return The Pcd facade.
	 */
	public static Pcd getInstance() {
		return INSTANCE;
	}
		
	private Pcd() {
		super();
	}
	
	/**
	 * This flag is set to true as soon as <b>this</b> Pcd singleton has been configured. 
	 * This does not indicate whether this instance is globally configured.
	 */
	private boolean initialized = false;	
	
	/** 
	 * Default Trace instance. 
	 */
	private ITrace trace;
	
	/** 
	 * Default location for all Pcd related trace. 
	 */
	private ILocation adminLocation;
	
	/** 
	 * Location for trace related to Pcd internal ACL cache. 
	 */
	private ILocation aclCacheLocation;
	
	/** 
	 * Location for everything related to ACL handles. 
	 */
	private ILocation aclLocation;
	
	/** 
	 * Location for Pcd transactional access - i.e. SoftCache transaction log. 
	 */
	private ILocation transactionLocation;
	
	/** 
	 * This is the central SoftCache facade. 
	 */
	private ISoftCachesAdministration softCacheAdmin;
	
	/** 
	 * This is the Jndi proxy instance. It performs all Jndi related operations 
	 * used by the Pcd.
	 */
	private IJndiProxy jndiProxy;
	
	/** 
	 * This field is the DI <-> Pcd proxy. 
	 */
	private IDiProxy diProxy;
	
	/**
	 * This field keeps the transport layer.
	 */
	private ITransport basicTransport;
	
	/** 
	 * This is the create and start thread proxy. 
	 */
	private IPcdThreadSystem threadSystemProxy;
	
	/**
	 * This is the lock used during registering and unregistering.
	 */
	private int[] lock = new int[0];	

	/**
	 * Database independent abstraction Factory for database abstraction layer. 
	 */
	private PlFactory plFactory;
	
	/** 
	 * Portal Principal Factory. 
	 */
	private IPortalPrincipalFactory umFactory;
	
	/**
	 * Portal lock manager factory. 
	 */
	private ILockManagerFactory lockManagerFactory;
	
	/**
	 * Pcd objects may be enriched with static factories. These factories are
	 * provided here.
	 */
	private IPcdFactoryLoader pcdFactoryLoader;
	
	/**
	 * Import handler name.
	 */
	private String importHandlerName;
	
	private boolean useAcls = false;
	
	/**
	 * Text container proxy instance.
	 */
	private ITextContainerProxy textContainerProxy;
	
	/** Cluster node id. */
	private String clusterNodeId;
	
	private IServiceMethods serviceMethods;
	
	/**
	 * This method will setup the Pcd glue layer components. In order to initialize <b>this</b>
	 * Pcd instance all clients of the Pcd must call this method and provide an appropriate 
	 * {@link IConfigurationService configuration service}.<br>
	 * <br>
	 * Repeated invocation of this method without calling {@link #shutdown()} first will generate 
	 * a warning (ITrace) entry.<br>
	 * @param aConfigService This is the {@link IConfigurationService} used for configuring the Pcd. 
	 * @param aPoolFactory This is the connection pool factory used for persistence layer access.
	 * If <code>null</code>, the persistence layer is not initialized.
	 * @param aTrace This is an absolutely required trace instance. It will be saved as initial trace location.
	 * @param aSoftCacheAdmin This is the SoftCache administration object to be used internally.
	 * @param aJndiProxy This is the proxy class which connects the Pcd with the 
	 * underlying portals Jndi engine.
	 * @param aEnqueueProxy This is an enqueue proxy used by the Pcd.
	 * @param aPlTxManager This is the Pcd specific transaction manager for the persistence layer.
	 * @param aUmFactory UM factory.
	 * @param aLockManagerFactory Lock manager factory.
	 * @param aPcdFactoryLoader Static provider for Pcd related static factories. See {@link IPcdFactoryLoader}
	 * for more.
	 * @param aImportHandlerName Symbolic name for the Import handler used.
	 * @param aTextContainerProxy Text container proxy can be <i>null</i>
	 * @param aTimeoutManager Timeout manager.
	 * @param clusterNodeId Cluster node id.
	 * @param aThreadSystem Thread system proxy.
	 * @param recordingApplication Recording application passed to the persistence layer.
	 * @param crProxy Change recording proxy passed to the persistence layer.
	 * @param serviceMethods Service methods used for cluster instance ids.
	 * @throws NamingException This exception is thrown in case the schema definition fails. 
	 */
	public synchronized void init(IConfigurationService aConfigService,
								 IPlPoolFactory aPoolFactory,
								 ITrace aTrace,
								 ISoftCachesAdministration aSoftCacheAdmin,
								 IJndiProxy aJndiProxy,
								 IEnqueueProxy aEnqueueProxy,
								 IPlTxManager aPlTxManager, 
								 IPortalPrincipalFactory aUmFactory, 
								 ILockManagerFactory aLockManagerFactory,
								 IPcdFactoryLoader aPcdFactoryLoader,
								 String aImportHandlerName,
								 ITextContainerProxy aTextContainerProxy,
								 IPcdTimeoutManager aTimeoutManager,
								 String clusterNodeId,
								 IPcdThreadSystem aThreadSystem,
								 IPcdRecordingApplication recordingApplication,
								 IChangeRecordingProxy crProxy,
								 IServiceMethods serviceMethods) throws NamingException {
		
		// A repeated init without a prior shutdown is only traced and then carries on, overwriting
		// every handle below. The warning still goes through the previous trace and admin
		// location, because they are replaced only after this check.
		if (this.initialized) {
			String message = "[Pcd initialization] Repeated configuration of Pcd singleton: previous initialization" +
				" or shutdown was not complete.";
			this.trace.warning(this.adminLocation, message);
		}
		
		// - PRELIMINARY PART ---------------------------------------------------------------------
		this.trace = aTrace;
		// All four locations are taken from the new trace instance, so code that reads them after
		// init sees locations of the trace passed in here, not of an earlier one.
		this.adminLocation = this.trace.getLocation(Pcd.GL_ADMIN_TRACE_ID);
		this.aclCacheLocation = this.trace.getLocation(Pcd.GL_ACL_CACHE_TRACE_ID);
		this.aclLocation = this.trace.getLocation(Pcd.GL_ACL_TRACE_ID);
		this.transactionLocation = this.trace.getLocation(Pcd.GL_TRANSACTION_TRACE_ID);
		this.softCacheAdmin = aSoftCacheAdmin;
		this.jndiProxy = aJndiProxy;
		this.importHandlerName = aImportHandlerName;
		this.lockManagerFactory = aLockManagerFactory;
		this.umFactory = aUmFactory;
		this.pcdFactoryLoader = aPcdFactoryLoader;
		this.basicTransport = basicTransport;
		this.textContainerProxy = aTextContainerProxy;
		this.clusterNodeId = clusterNodeId;
		this.threadSystemProxy = aThreadSystem;
		this.serviceMethods = serviceMethods;
		// ----------------------------------------------------------------------------------------
		
		// - STEP 1: CONFIGURATION SERVICE --------------------------------------------------------
		int startupTraceLevel = 3;
		// The level check is made once. When level 3 is inactive, every timing block below is
		// skipped and no clock calls are made.
		boolean writeStartupTrace = aTrace.levelIsActive(startupTraceLevel, this.adminLocation);
		// Start of the first step's timer. Each block below sets stepStartTs to its own end time,
		// so every message reports only that step's duration. For example, with ends at 1000, 1040
		// and 1100 ms, the configuration step reports 40 ms and the persistence step reports 60
		// ms.
		long stepStartTs = writeStartupTrace ? System.currentTimeMillis() : 0L;
		long stepEndTs = 0L;
		
		// The configuration is read before anything else, because the dump and GlConfigAdmin.init
		// both need this snapshot.
		IConfiguration configuration = aConfigService.getConfiguration();
		this.dumpConfiguration(aTrace, this.adminLocation, configuration);
		// The indexer listener is registered here and unregistered in shutdown. Keep the two in
		// step, so that repeated init/shutdown cycles stay balanced.
		TransactionHandleFactory.getInstance().registerTransactionListener(IndexerTransactionListener.class, false);
		
		// Setup GL admin
		GlConfigAdmin glConfigAdmin = GlConfigAdmin.getInstance();
		// GlConfigAdmin must be initialised and registered with the service before the other
		// configuration objects are registered with it in the lines that follow.
		glConfigAdmin.init(configuration);
		aConfigService.register(glConfigAdmin);
		
		AdminTraceabilityConfiguration adminTraceabilityConfiguration = AdminTraceabilityConfiguration.getInstance();
		// Each configuration singleton is initialised first and then registered, so it is already
		// set up when it is attached to the admin.
		adminTraceabilityConfiguration.init();
		glConfigAdmin.register(adminTraceabilityConfiguration);
			
		// Setup Pcd configuration.
		GlConfiguration glConfiguration = GlConfiguration.getInstance();
		glConfiguration.init();
		glConfigAdmin.register(glConfiguration);

		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ", 
				"GL Configuration successfully initialized in " + (stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}
		
		// - STEP 2: PERSISTENCE ------------------------------------------------------------------
		this.plFactory = PlFactory.getInstance();
		// With no pool factory, the persistence layer is left uninitialised. plFactory is still
		// assigned, so getPlFactory never returns null after init.
		if (aPoolFactory != null) {			
			try {
				this.plFactory.initialize(aPoolFactory, aTrace, aEnqueueProxy, aPlTxManager,
					aTimeoutManager, false, recordingApplication, crProxy);
			} catch (RuntimeException e) {
				// A failure is logged as severe and rethrown. init then stops, initialized stays
				// as it was, and the later steps are not run.
				aTrace.severe(this.adminLocation, 
					"[Pcd initialization] Database connection could not be initialized!", e);
				throw e;
			}
		}
		
		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ", 
				"Persistence layer successfully initialized in " + (stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}

		// - STEP 3: XFS LAYER --------------------------------------------------------------------
		try {
			// The Xfs configuration is registered with the admin before the Xfs factories are
			// initialised. The later init calls in this block run in this fixed order.
			glConfigAdmin.register(XfsConfiguration.getInstance());
			XfsFactory.getInstance().init();
			XfsNotificationEngine.getInstance().init();
			BasicFactory.getInstance().init();
		} catch (RuntimeException e) {
			aTrace.severe(this.adminLocation, 
				"[Pcd initialization] Initialization of the Xfs layer failed!", e);
			throw e;
		}
		
		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ", 
				"XFS layer successfully initialized in " + (stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}
		
		// - STEP 4: PERS. PCD CONTEXT ------------------------------------------------------------
		PcdPersObjectFactory.getInstance().init();
		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ",
				"Pcd Personalization Object Factory successfully initialized in " + 
				(stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}
		
		// - STEP 5: GL CONTEXT -------------------------------------------------------------------
		try {
			// PcdGlObject is initialised before setupSchema, which creates schema entries through
			// PcdObjectFactory using the service user.
			PcdGlObject.init();
			// This also resolves or creates the service user, so the UM factory and
			// GlConfiguration must already be in place.
			this.setupSchema();	
		} catch (RuntimeException e) {
			aTrace.severe(this.adminLocation, "[Pcd initialization] Schema could not be initialized!", e);
			throw e;
		}
		
		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ", 
				"Schema successfully initialized in " + (stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}
		
		// - STEP 6: ACL HANDLE FACTORY -----------------------------------------------------------
		AclHandleFactory.getInstance().init();
		
		if (writeStartupTrace) {
			stepEndTs = System.currentTimeMillis();
			aTrace.message(startupTraceLevel, this.adminLocation, "[Pcd.init()] ", 
				"ACL handle factory successfully initialized in " + (stepEndTs - stepStartTs), "ms.");
			stepStartTs = stepEndTs;
		}
		
		// - FINALIZE Pcd SINGLETON INITIALIZTION ---------------------------------------------------------------
		this.initialized = true;
	}
	
	public String getClusterNodeId() {
		return clusterNodeId;
	}	

	/**
	 * Will perform a clean shutdown of the Pcd. The Pcd will no longer provide any services.
	 */
	public void shutdown() {
		// The flag is cleared before the shutdown work runs, so a later init does not warn, even
		// if the shutdown below throws.
		this.initialized = false;
		PcdShutdownManager.shutdownPcd();
		TransactionHandleFactory.getInstance().unregisterTransactionListener(IndexerTransactionListener.class);
		// clear comes last, because the steps before it may still need the trace handles. Fields
		// such as plFactory, umFactory, softCacheAdmin and basicTransport are not reset here.
		this.clear();
	}
	
	/**
	 * Will set all handle constructs to null.
	 */
	private void clear() {
		this.textContainerProxy = null;
		this.diProxy = null;
		this.jndiProxy = null;
		this.aclCacheLocation = null;
		this.aclLocation = null;
		this.adminLocation = null;
		this.transactionLocation = null;
		lockManagerFactory = null;
		this.trace = null;
	}
	
	/**
	 * Performs a flat text trace dump of the Pcd related configuration properties. 
	 * If trace level is deactivated nothing happens.
	 * @param aTrace ITrace instance to use.
	 * @param loc The location to use.
	 * @param theConfiguration The current configuration.
	 */
	public void dumpConfiguration(ITrace aTrace, ILocation loc, IConfiguration theConfiguration) {
		// Level 3 is checked on the aTrace argument, but the message is written through
		// this.trace. init passes the same instance, after first assigning this.trace.
		if (aTrace.levelIsActive(3, loc)) {
			StringBuffer logMessage = new StringBuffer(1024);
			Enumeration<Object> keys = theConfiguration.getProperties().keys();
			logMessage.append("The Pcd startup configuration contains the following entries:\n");
			while (keys.hasMoreElements()) {
				// The property keys are cast to String. A property with a non-String key would
				// throw ClassCastException here.
				String key = (String)keys.nextElement();
				String value = theConfiguration.getProperty(key);
				logMessage.append('\t').append(key).append(" = ").append(value).append('\n');
			}
			
			// The whole configuration goes out as one trace entry rather than one entry per
			// property.
			this.trace.message(3, loc, logMessage);
		}
	}
	
	/**
	 * Explicit getter for {@link IPcdObjectFactory} instance.
	 * @return {@link IPcdObjectFactory} instance to be used.
	 */
	@Deprecated // Use PCD util interface instead
	public IPcdObjectFactory getPcdObjectFactory() {
		return PcdObjectFactory.getInstance();
	}
	
	/**
	 * Explicit getter for {@link IPcdUtils} instance.
	 * @return {@link IPcdUtils} instance to be used.
	 */
	public IPcdUtils getPcdUtils() {
		return PcdObjectFactory.getInstance();
	}
	
	/**
	 * Returns the handler name used for import.
	 * @return Import handler name.
	 */
	public String getImportHandlerName() {
		return this.importHandlerName;
	}
	
	/**
	 * Retrieves the SoftCache administration facade for general cache infrastructure.
	 * @return The SoftCache administration facade.
	 */
	public ISoftCachesAdministration getCacheAdmin() {
		return this.softCacheAdmin;
	}	
	
	/**
	 * Explicit getter for {@link PlFactory} instance.
	 * @return {@link PlFactory} instance to be used.
	 */
	public PlFactory getPlFactory() {
		return this.plFactory;
	}
	
	/**
	 * Explicit getter for {@link IPortalPrincipalFactory} instance.
	 * @return {@link IPortalPrincipalFactory} The portal UM factory.
	 */
	public IPortalPrincipalFactory getPrincipalFactory() {
		return this.umFactory;
	}
	
	/**
	 * Explicit getter for the portal lock manager factory.
	 * @return {@link ILockManagerFactory} instance.
	 */
	public ILockManagerFactory getLockManagerFactory() {
		return this.lockManagerFactory;
	}

	/**
	 * This delegates to the factory loader given to init. Calling it before init, with no loader
	 * set, throws NullPointerException.
	 */
	public IAclFactory getAclFactory() {
		return this.pcdFactoryLoader.getAclFactory();
	}
	
	public boolean useAcls() {
		// All three must hold: the permission check is configured, an ACL factory exists, and
		// activateAcls has been called.
		return GlConfiguration.getInstance().permissionCheckActive() && getAclFactory() != null && useAcls;
	}
	
	public void activateAcls() {
		// There is no matching deactivate method. Once set, the flag stays true for the lifetime
		// of the singleton, even across shutdown.
		this.useAcls = true;
	}
	
	public boolean aclsAvailable() {
		// Unlike useAcls, this ignores whether permission checking is configured.
		return getAclFactory() != null && this.useAcls;
	}
	
	/**
	 * Maps a deprecated permission to a current PCD permission.
	 * @param deprecatedPermission The permission to be mapped.
	 * @return The mapped permission name as provided by the factory loader.
	 */
	public String getUpdatedPermissionName(String deprecatedPermission) {
		return this.pcdFactoryLoader.getUpdatedPermissionName(deprecatedPermission);
	}
	
	/**
	 * Will use configured portal umFactory to register the Pcd for UM related events.
	 */
	public void initUmEventNotification() {
		// A registration failure is only traced at level 2 and is not rethrown, so startup
		// proceeds without UM notifications.
		try {
			// Configure the PCD for receiving notifications from the 
			// connected UM system.
			this.getPrincipalFactory().registerPortalPrincipalListener(
				PcdPersObjectFactory.getInstance(), 2);
				
		} catch (NamingException ex) {
			this.getTrace().message(2, this.adminLocation, 
				"Problem registering for UM notification.", ex);	
		}
	}
	
	/**
	 * Gets the UM object used for modeling the predefined principal "Everyone".
	 * @return The UM object or <code>null</code> if the principal can not be found.
	 * @throws NamingException In case an error is encountered by the underlying UM system during
	 * retrieval of the principal.
	 */
	public Object getEveryoneGroup() throws NamingException {
		Object umGroup = null;
		// The group is looked up by its predefined id. If no principal exists for that id, the
		// method returns null rather than throwing.
		String groupId  = this.getPrincipalFactory().getPredefinedPrincipalId("Everyone");
		IPortalPrincipal portalPrincipal = 
			this.getPrincipalFactory().getPrincipalById(groupId);
		if (portalPrincipal != null) {
			umGroup = portalPrincipal.getUmObject();	
		}
		return umGroup;
	}
	
	/**
	 * Retrieves the special UM object for the Pcd system user.
	 * @return Gets the UM system user to be used internally.
	 * @throws NamingException if creation of the service user encounters an exception
	 */
	public Object getServiceUser() throws NamingException {
		
		Object serviceUser = null;
		
		// The system user either does exist already or it is created here.
		try {
			// Both lookup and creation run privileged, so UM access uses this code's permissions
			// rather than the caller's.
			serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
				public Object run() throws NamingException {
					Object umUser = null;
					String userName = GlConfiguration.getInstance().getSystemUserName();
					
					IPortalPrincipal portalPrincipal = 
						Pcd.getInstance().getPrincipalFactory().getServiceUser(userName);
					if (portalPrincipal != null) {
						umUser = portalPrincipal.getUmObject();	
					}
					return umUser;
				}
			});
		} catch (PrivilegedActionException ex) {
			// A lookup failure is only traced, and the code falls through to creating the user.
			getTrace().message(4, this.adminLocation, "[Pcd.getServiceUser] ", ex);
		}
		
		if (serviceUser != null) {
			getTrace().message(4, this.adminLocation, "[Pcd.getServiceUser] Found service user");
		} else {
			try {
				// Creation is attempted only when the lookup yielded no object.
				serviceUser = AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
					public Object run() throws NamingException {
						Object umUser = null;
						String userName = GlConfiguration.getInstance().getSystemUserName();
						//create user in um
						IPortalPrincipal portalPrincipal = 
							Pcd.getInstance().getPrincipalFactory().createServiceUser(userName);
						//get the UM object
						if (portalPrincipal != null) {
							umUser = portalPrincipal.getUmObject();	
						}
						return umUser;
					}
				});

				if (serviceUser != null) {
					getTrace().info(this.adminLocation, "Service user created");
				}
			} catch (PrivilegedActionException ex) {
				// A failed creation is wrapped as a NamingException with the original as root
				// cause, and is rethrown to the caller.
				NamingException nex = new NamingException();
				nex.setRootCause(ex);
				getTrace().severe(this.adminLocation, "Could not create service user");
				throw nex;
			}
		}
		
		// If both lookup and creation return null, the plain user name String is returned. Callers
		// must therefore accept either a UM object or a String.
		if (serviceUser == null) {
			// Can not retrieve / create system user. Will use system user name as fallback.
			return GlConfiguration.getInstance().getSystemUserName();
		}
		
		return serviceUser;
	}
	
	/**
	 * This method will check whether all required default schemas are available within
	 * the Pcd related Jndi tree. If no schema entries are available they get created.
	 * @throws NamingException In case retrieving the service user fails.
	 */
	private void setupSchema() throws NamingException {
		
		// First of all simply perform a version check / synchronization check.
		PcdSchemaManager.getInstance().init();
		
		// NamingException from resolving the service user propagates out of setupSchema, unlike
		// the schema check errors below.
		final Object serviceUserObject = this.getServiceUser();
		
		// Errors during the schema check are only traced.
		this.checkBuiltInObjectClasses(serviceUserObject);
	}
	
	/**
	 * Recreates the built in object class schema entries.
	 * @param serviceUser The user to be used for access.
	 */
	private void checkBuiltInObjectClasses(Object serviceUser) {
		// All six entries share one try block. The first NamingException skips the remaining
		// entries and is only traced, so init continues.
		try {
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.ObjectClass",
				"__IPcdContext__", "__IPcdContext__",
				"com.torberel.portal.pcd.gl.PcdGlContext", "com.torberel.portal.pcd.gl.IPcdContext");
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.FilterClass",
				"__IPcdContext__", "__IPcdContext__",
				"com.torberel.portal.pcd.gl.PcdGlContext", "com.torberel.portal.pcd.gl.IPcdContext");
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.GlContextConverter",
				"__IPcdContext__", "__IPcdContext__",
				"com.torberel.portal.pcd.gl.PcdGlContext", "com.torberel.portal.pcd.gl.IPcdContext");
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.GlContext",
				"__IPcdContext__", "__IPcdContext__",
				"com.torberel.portal.pcd.gl.PcdGlContext", "com.torberel.portal.pcd.gl.IPcdContext");
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.GlRelation",
				"__IPcdContext__", "__IPcdContext__",
				"com.torberel.portal.pcd.gl.PcdGlRelation", "com.torberel.portal.pcd.gl.IRelation");
			// Here the link-ref entry maps to javax.naming.LinkRef for both class and interface.
			this.checkSchemaContext(serviceUser, "com.sap.portal.pcd.gl.GlLinkRef",
				"__IPcdContext__", "__IPcdContext__",
				"javax.naming.LinkRef", "javax.naming.LinkRef");
		} catch (NamingException ex) {
			this.trace.severe(this.adminLocation, "Generic layer schema definition: " + ex.getMessage());
		}
	}
	
	/**
	 * This will create a {@link IPcdAttributes} set for the given context. It fills in the 
	 * object class and the given factory and java type attributes.
	 * @param objectFactory Object factory to be set as attribute in the returned attribute set.
	 * @param stateFactory State factory to be set as attribute in the returned attribute set.
	 * @param javaClassName Java class of the context.
	 * @param javaInterfaceName Java interface of the context.
	 * @return Newly created object class attribute set with object class, object factory, 
	 * state factory, java class and java interface.
	 */
	private IPcdAttributes getGlObjectClassAttributes(String objectFactory, String stateFactory, 
		String javaClassName, String javaInterfaceName) {
		
		IPcdAttributes attributes = PcdObjectFactory.getInstance().createPcdAttributes();
		// The object class attribute is always GlContext, whatever className the entry is created
		// for.
		attributes.put("com.sap.portal.pcd.gl.ObjectClass", "com.sap.portal.pcd.gl.GlContext");
		attributes.put("com.sap.portal.pcd.gl.ObjectFactory", objectFactory);
		attributes.put("com.sap.portal.pcd.gl.StateFactory", stateFactory);
		attributes.put("com.sap.portal.pcd.gl.JavaClass", javaClassName);
		attributes.put("com.sap.portal.pcd.gl.JavaInterface", javaInterfaceName);
		return attributes;
	}
	
	/**
	 * Recreates a single object class schema entry with the provided configuration.
	 * @param serviceUser The user to be used for access.
	 * @param className The class name.
	 * @param objectFactory The object factory.
	 * @param stateFactory The state factory.
	 * @param javaClassName The java class name
	 * @param javaInterfaceName The java interface name.
	 * @return An {@link IPcdContext instance} which is the one which has been recreated.
	 * @throws NamingException In case the schema entry can not be recreated.
	 */
	private IPcdContext checkSchemaContext(Object serviceUser, 
										   String className, 
										   String objectFactory,
										   String stateFactory, 	
										   String javaClassName,
										   String javaInterfaceName) throws NamingException {
										  
		IPcdContext returnContext = null;
		
		// PcdObjectFactory instance will be used for factory settings during creation.
		PcdObjectFactory factory = PcdObjectFactory.getInstance();
		
		// Create object class with specific set of attributes. All given arguments will be 
		// regarded as expected attribute set.
		returnContext = (IPcdContext) factory.recreateSchemaEntry(
			className, 
			this.getGlObjectClassAttributes(
				objectFactory, 
				stateFactory, 
				javaClassName, 
				javaInterfaceName),
			serviceUser);
				
		return returnContext;
	}	
	/**
	 * Get the Jndi proxy instance used for this Pcd instance.
	 * @return JNDI proxy.
	 */
	public IJndiProxy getJndiProxy() {
		return this.jndiProxy;
	}	
	
	/**
	 * Gets the basic transport component.
	 * @return A reference to the basic transport component.
	 * @throws IllegalStateException If no basic transport has been set.
	 */
	public ITransport getBasicTransport() {
		// A null transport is reported as the service not being started. The field is set through
		// setBasicTransport, or by init.
		if (this.basicTransport == null) {
			throw new IllegalStateException("PCD Service is not started.");
		} else {
			return this.basicTransport;
		}
	}
	
	/**
	 * Sets the basic transport component.
	 */
	public void setBasicTransport(ITransport basicTransport) {
		this.basicTransport = basicTransport;
	}	
	
	/**
	 * This method is for internal use only.
	 * @return The registered DI proxy.
	 * @throws NamingException In case no DI proxy has been registered.
	 */
	public IDiProxy getDiProxy() throws NamingException {
		IDiProxy diProxy;
		// Reads take the same lock as register and unregister, so a caller never sees a proxy that
		// is being replaced halfway.
		synchronized (this.lock) {
			if (this.diProxy == null) {
				// Having no registered proxy means version control is unavailable. Callers get
				// VersionControlUnavailableException instead of null.
				throw new VersionControlUnavailableException();
			}
			diProxy = this.diProxy;
		}
		return diProxy;
	}

	public ITrace getTrace() {
		return this.trace;
	}
	
	public ILocation getAdminLocation() {
		return this.adminLocation;
	}
	
	public ILocation getAclCacheLocation() {
		return this.aclCacheLocation;
	}
	
	public ILocation getAclLocation() {
		return this.aclLocation;
	}
	
	public ILocation getTransactionLocation() {
		return this.transactionLocation;
	}
	
	/**
	 * Registers the DI <-> Pcd proxy layer. The registered proxy is only called if 
	 * version control is enabled.
	 * @param aDiProxy The DI / PCD proxy layer.
	 * @throws NamingException In case the proxy is <code>null</code> or a proxy is already registered. 
	 */
	public void registerDiProxy(IDiProxy aDiProxy) throws NamingException {
		// Null is rejected before the lock is taken. A second registration is refused until
		// unregisterDiProxy clears the slot.
		if (aDiProxy == null) {
			throw new VersionControlException("DI proxy must not be registerd with null.");
		}
		
		synchronized (this.lock) {
			if (this.diProxy != null) {
				throw new VersionControlException("DI proxy already registered: " + this.diProxy);
			}
			
			StringBuffer sb = new StringBuffer(100);
			sb.append("DI proxy registered: ").append(aDiProxy);
			
			// The proxy is registered even when version control is disabled. Only the log text
			// differs.
			if (GlConfiguration.getInstance().isVersionControlEnabled()) {
				sb.append(" - version control is enabled.");
			} else {
				sb.append(" - version controld is disabled. Registered DI proxy will not be call" +
					"ed unless version-control is enabled.");
			}
			
			this.trace.logMessage(3, null, this.adminLocation, sb.toString());
			
			// The field is assigned last, inside the lock, so a failed trace call leaves no proxy
			// registered.
			this.diProxy = aDiProxy;
		}
	}
	
	/**
	 * This unregisters a DI proxy. After unregistering, version control operations are 
	 * not available any more unless a DI proxy is registered again.
	 * @throws NamingException In case unregistering the DI proxy fails.
	 */
	public void unregisterDiProxy() throws NamingException {
		synchronized (this.lock) {
			this.trace.logMessage(3, null, this.adminLocation, "DI proxy unregistered: ",
				this.diProxy);
			// Unregistering when no proxy is set is allowed. It only logs null.
			this.diProxy = null;
		}
	}	
	
	/**
	 * Returns the underlying text container proxy.
	 * @return The text container proxy.
	 */
	public ITextContainerProxy getTextContainerProxy() {
		return this.textContainerProxy;
	}
	
	/**
	 * Explicit getter for the thread system callback.
	 * @return The thread system.
	 */
	public IPcdThreadSystem getThreadSystem() {
		return this.threadSystemProxy;
	};
	
	public Set<Integer> getClusterInstanceIds() {
        // This delegates to the serviceMethods passed to init, which must be non-null before
        // either cluster-instance method is used.
        return this.serviceMethods.getClusterInstanceIds();
    }

    public Integer getClusterInstanceId() {
        return this.serviceMethods.getClusterInstanceId();
    }	
}
