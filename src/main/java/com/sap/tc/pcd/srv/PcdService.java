/*
 * Starts and stops the PCD service inside the application server container and exposes the objects
 * it builds. start runs a fixed chain of steps: object registry and runtime configuration, trace,
 * database pool, locking, soft cache, JMX beans, ACL factory, optional text container, change
 * recording, the generic layer (Pcd), transport, and finally the container event listener. When
 * info tracing is writable it logs how long each step took. The steps share state through fields,
 * each read by later steps, so their order matters; stop tears most of them down in roughly
 * reverse order. The remaining public methods hand out these objects or delegate configuration
 * calls to pcdConfig.
 */
package com.sap.tc.pcd.srv;

import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.engine.frame.ServiceException;
import com.sap.engine.frame.ServiceRuntimeException;
import com.sap.engine.frame.cluster.ClusterElement;
import com.sap.engine.frame.container.event.ContainerEventListener;
import com.sap.engine.frame.container.event.ContainerEventListenerAdapter;
import com.sap.engine.frame.container.registry.ObjectRegistry;
import com.sap.engine.interfaces.shell.Command;
import com.sap.engine.interfaces.shell.ShellInterface;
import com.sap.engine.interfaces.textcontainer.TextContainerManager;
import com.sap.engine.interfaces.textcontainer.TextContainerManagerException;
import com.sap.engine.services.content.container.api.Helper;
import com.sap.engine.services.content.handler.api.exception.ContentHandlerException;
import com.sap.engine.services.content.handler.registry.RegistryManager;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.engine.system.naming.provider.ResolverManager;
import com.sap.portal.locks.LockManagerFactory;
import com.sap.portal.locks.LockStatements;
import com.sap.security.api.UMFactory;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.SimpleLogger;
import com.sap.tc.pcd.cache.CacheAdministration;
import com.sap.tc.pcd.cde.PcdContentHandler;
import com.sap.tc.pcd.gl.IPcdService;
import com.sap.tc.pcd.nzdm.recording.PcdNzdmRecordingApplication;
import com.sap.tc.pcd.proxies.EnqueueProxy;
import com.sap.tc.pcd.proxies.JNDIResolver;
import com.sap.tc.pcd.proxies.JeeJmxProxy;
import com.sap.tc.pcd.proxies.JndiProxy;
import com.sap.tc.pcd.proxies.PcdFactoryLoader;
import com.sap.tc.pcd.proxies.PcdSAPLogger;
import com.sap.tc.pcd.proxies.PlTxManagerProxy;
import com.sap.tc.pcd.proxies.TextContainerProxy;
import com.sap.tc.pcd.proxies.ThreadSystemProxy;
import com.sap.tc.pcd.proxies.TimeoutManagerProxy;
import com.sap.tc.pcd.proxies.clusternotification.NotificationException;
import com.sap.tc.pcd.proxies.clusternotification.NotificationMessenger;
import com.sap.tc.pcd.proxies.cr.ChangeRecordingEventListener;
import com.sap.tc.pcd.proxies.cr.ChangeRecordingProxy;
import com.sap.tc.pcd.proxies.cr.PcdCrCallback;
import com.sap.tc.pcd.proxies.um.PortalPrincipalFactory;
import com.sap.tc.pcd.proxies.um.PortalPrincipalListener;
import com.sap.tc.pcd.shell.CacheInfoCommand;
import com.sap.tc.pcd.shell.CacheInfoCounterResetCommand;
import com.sap.tc.pcd.shell.CacheInfoDumpCommand;
import com.torberel.portal.acl.AclFactory;
import com.torberel.portal.pcd.config.ConfigurationException;
import com.torberel.portal.pcd.config.IConfigurable;
import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.config.IConfigurationService;
import com.torberel.portal.pcd.gl.IPcdObjectFactory;
import com.torberel.portal.pcd.gl.IPcdUtils;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.AdminTraceabilityImpl;
import com.torberel.portal.pcd.gl.admin.Administration;
import com.torberel.portal.pcd.gl.admin.IAdministration;
import com.torberel.portal.pcd.gl.admin.IPcdFactoryLoader;
import com.torberel.portal.pcd.gl.admin.IServiceMethods;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.gl.healthchecks.HealthChecks;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.gl.internal.IAdminTraceability;
import com.torberel.portal.pcd.gl.internal.IDiProxyRegistry;
import com.torberel.portal.pcd.gl.internal.IJmxProxy;
import com.torberel.portal.pcd.gl.transport.PcdGlImportTransportHandlerFactory;
import com.torberel.portal.pcd.gl.transport.PcdGlTransportManager;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.XfsFilteredNotificationEngine;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.attrpool.AttributePoolAdministration;
import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.trace.Trace;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipalFactory;
import com.torberel.portal.transport.IExportHandlerFactory;
import com.torberel.portal.transport.IImportModifier;
import com.torberel.portal.transport.IModifiableTransportHandlerFactory;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.PcdTraceLogger;
import com.torberel.portal.transport.Transport;
import com.torberel.portal.transport.TransportException;
import com.torberel.portal.transport.app.TransportProcessorImpl;
import com.torberel.portal.transport.app.TransportProcessorObjectFactory;
import com.torberel.portal.transport.app.TransportProcessorStateFactory;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.management.InstanceAlreadyExistsException;
import javax.management.JMException;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.NamingException;

/**
 * Service Management Bean Implementation for PCD
 */
public class PcdService implements ApplicationServiceFrame, IPcdService, IAccessToAdminFunctions, IModifiableTransportHandlerFactory, IConfigurationService, IExportHandlerFactory {

  /**
   * Message ID shared by both soft cache error paths: a failed set-up in softcacheStart and a
   * failed unregistration in softcacheStop.
   */
  private final static String SOFT_CACHE_MESSAGE_ID = "com.sap.ep.pcd.000009";
  /**
   * Trace location and log category used by every message this class writes; neither is final, so
   * reassigning them redirects all of this class's output.
   */
  public static Location LOCATION = Location.getLocation("com.sap.portal.pcd.Gl.Service");
  public static Category CATEGORY = Category.SYS_SERVER;
  //severity levels
  public static int SEVERITY_FATAL = 600;
  /**
   * Numeric levels passed to SimpleLogger and the trace calls, ordered so that a larger number is
   * more severe (fatal 600 down to all 0); isWritable checks are made against them.
   */
  public static int SEVERITY_ERROR = 500;
  public static int SEVERITY_WARNING = 400;
  public static int SEVERITY_INFO = 300;
  public static int SEVERITY_DEBUG = 100;
  public static int SEVERITY_ALL = 0;
  /** application service context */
  private ApplicationServiceContext mm_appServiceContext = null;
  /** object registry reference to be bound into deploy service*/
  private ObjectRegistry mm_objectRegistry;
  /** cached trace implementation */
  private Trace mm_trace;
  /** Defaults for Jndi lookup of poolFactory */
  private final static String DEFAULT_INITIAL_CONTEXT_FACTORY = "com.inqmy.services.jndi.InitialContextFactoryImpl";
  /**
   * Fallbacks that getPoolFactory uses when the Pcd.Pl.ProviderUrl or Pcd.Pl.Datasource
   * configuration property is absent.
   */
  private final static String DEFAULT_PROVIDER_URL = "localhost";
  private final static String DEFAULT_DATASOURCE = "jdbc/notx/SAP/EP_PCD";
  /** cached poolFactory */
  private PlPoolFactory mm_poolFactory = null;
  //soft cache  
  private final static String NOTIF_TARGET_SOFTCACHE = "softcachenotification";
  /**
   * Created in softcacheStart and handed to CacheAdministration; softcacheStop unregisters its
   * soft cache topic listener and destroys it.
   */
  private NotificationMessenger mm_notifMessenger = null;
  /**
   * Set only by softcacheStart; pcdStart and getSoftCachesAdministration call through it, so both
   * depend on that step having succeeded.
   */
  private CacheAdministration cacheAdministration = null;
  /**
   * Created and initialised in jmxStart, shut down and cleared in jmxStop.
   */
  private HealthChecks healthChecks = null;
  /** AclFactory */
  private AclFactory mm_aclFactory = null;
  /** Lock manager factory */
  private LockManagerFactory mm_lockManagerFactory;
  /** GL */
  private Pcd mm_pcd = null;
  /** Resolver */
  private JNDIResolver mm_resolver = null;
  /** PCD Configuration Listener */
  private PcdServiceConfigurationHandler pcdConfig = null;
  /** ITransport implementation */
  private ITransport basicTransport = null;
  /** TransportProcessor as ObjectFactory */
  private TransportProcessorImpl transportProcessor = null;
  /** Change recoding implementation */
  private ChangeRecordingProxy changeRecordingProxy = null;
  /** Content Deployment Handler */
  private PcdContentHandler contentHandler;
  //name of content deployment interface
  private static final String CONTENT_CONTAINER_SERVICE = "tc~je~content";
  /** name of PCD configuration parameter to activate/deactivate usage of text container manager */
  private static final String PARAMETER_USE_TEXT_CONTAINER = "Pcd.Gl.UseTextContainer";
  /** service name of the relevant interface of the text container manager */
  private static final String TEXT_CONTAINER_INTERFACE = "textcontainer_api";
  /** name of interface for shell commands */
  private static final String SHELL_INTERFACE = "shell";
  /** name of the PCD content deployment handler */
  private static final String CONTENT_HANDLER_NAME = "PCD Content Deployment Handler";
  /** Text Container Manager implementation */
  private TextContainerProxy textContainerProxy;
  /**
   * Singleton taken when the service object is built; start calls init before the pool is created,
   * stop calls unregister, and pcdStart passes it into Pcd.init.
   */
  private final PcdNzdmRecordingApplication nzdmRecordingAppl = PcdNzdmRecordingApplication.getInstance();

  /**
   * Used by register and unregister for the MBeans. softcacheStart builds its own local
   * JeeJmxProxy because this field is still unset when the soft cache starts.
   */
  private IJmxProxy jmxProxy;

  /**
   * start the PCD service
   * @param serviceContext
   * @exception ServiceException
   */
  public void start(ApplicationServiceContext serviceContext) throws ServiceException {
    // Stored first because later steps read the field rather than the parameter: softcacheStart,
    // jmxStart, the enqueue proxy, the listener and the logging prefixes.
    mm_appServiceContext = serviceContext;

    //timing trace of the single startup steps
    final int startupTraceLevel = SEVERITY_INFO;
    // The clock is read only when info tracing is writable; otherwise all timestamps stay 0 and no
    // timing is computed.
    boolean writeStartupTrace = SimpleLogger.isWritable(startupTraceLevel, LOCATION);
    long stepStartTs = writeStartupTrace ? System.currentTimeMillis() : 0;
    // Each traced step logs stepEnd minus stepStart and then moves stepStart forward; totalStartTs
    // stays fixed for the final total. Example: start at 1000 and registry done at 1040 gives "in
    // 40ms", and the trace step is then timed from 1040.
    long totalStartTs = stepStartTs;
    long stepEndTs = 0;

    // Any exception that a step does not handle itself is logged and wrapped in ServiceException,
    // which aborts the remaining steps; steps already done are not rolled back here.
    try {
      mm_objectRegistry = serviceContext.getContainerContext().getObjectRegistry();
      try {
        // On any exception the interface is unregistered and registered once more; a failure in
        // that retry reaches the outer catch and fails the start.
        mm_objectRegistry.registerInterface(this);
      } catch (Exception e) {
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.start]: Unable to register in Object Registry, trying to unregister & reregister", e);
        mm_objectRegistry.unregisterInterface();
        mm_objectRegistry.registerInterface(this);
      }
      // Must exist before the pool, lock, soft cache, text container flag and transport steps,
      // because each of them reads configuration through it.
      pcdConfig = new PcdServiceConfigurationHandler(serviceContext);
      try {
        // Same unregister-and-retry pattern as the object registry, but only for
        // ServiceRuntimeException; any other exception fails the start.
        serviceContext.getServiceState().registerRuntimeConfiguration(pcdConfig);
      } catch (ServiceRuntimeException serviceRuntimeException) {
        serviceContext.getServiceState().unregisterRuntimeConfiguration();
        serviceContext.getServiceState().registerRuntimeConfiguration(pcdConfig);
      }
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  Object registry and configuration successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }

      // Runs before the remaining steps because mm_trace is passed on to the pool factory, lock
      // manager, cache administration, health checks, ACL factory and Pcd.
      traceStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD trace successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }
      nzdmRecordingAppl.init();
      // poolStart logs an SQLException and continues, leaving mm_poolFactory null; lockStart then
      // calls getPoolFactory again, so pool creation is attempted a second time there.
      poolStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  DB pool connection successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }
      // Needs the pool factory and configuration; a failure here is logged and
      // mm_lockManagerFactory may stay null.
      lockStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD locking successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }
      // Needs the trace, configuration and service context; only a NotificationException is caught
      // inside the step, and other exceptions fail the start.
      softcacheStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD soft cache successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }

      // Unlike most steps, a JMX failure is only logged and startup continues without the health
      // check beans.
      try {
        jmxStart();
        if (writeStartupTrace) {
          stepEndTs = System.currentTimeMillis();
          CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD health checks successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
          stepStartTs = stepEndTs;
        }
      } catch (Exception e) {
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.start] JMX registration failed", e);
        SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000012", "[PcdService.start] JMX registration failed");
      }

      // Must precede pcdStart, which hands mm_aclFactory to the factory loader after Pcd.init.
      aclStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD ACL service successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }

      /** Creation of text container proxy on the basis of the flag "Pcd.Gl.UseTextContainer" */
      if (Boolean.valueOf(pcdConfig.getConfiguration().getProperty(PARAMETER_USE_TEXT_CONTAINER))) {
        if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
          LOCATION.debugT("Usage of Text Container is enabled.");
        }
        textContainerProxy = new TextContainerProxy();
      } else {
        if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
          LOCATION.debugT("Usage of Text Container is disabled.");
        }
      }

      // Must precede pcdStart because changeRecordingProxy is passed into Pcd.init; failures
      // inside are only logged.
      changeRecordingStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD change recording proxy successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }

      // Registers mm_resolver, which transportStart needs for its object and state factories.
      pcdStart(serviceContext);
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD GL successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }
      // Creates basicTransport and contentHandler; the content handler is needed by
      // registerContainerEventListener.
      transportStart();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  PCD transport service successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        stepStartTs = stepEndTs;
      }
      // Handed over here rather than in Pcd.init because the transport is built only after
      // pcdStart has run.
      mm_pcd.setBasicTransport(basicTransport);
      // Kept last: registerContainerEventListener throws IllegalStateException while
      // contentHandler is still null.
      registerContainerEventListener();
      if (writeStartupTrace) {
        stepEndTs = System.currentTimeMillis();
        CATEGORY.logT(startupTraceLevel, LOCATION, "[PcdService.start()]  Container event listeners successfully initialized in " + (stepEndTs - stepStartTs) + "ms.");
        CATEGORY.logT(startupTraceLevel, LOCATION, "PCD Service started in " + (stepEndTs - totalStartTs) + "ms.");
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.start] Start of PCD Service failed: {0}", new Object[]{e.getMessage()}, e);
      SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000005", "[PcdService.start] Start of PCD Service failed: {0}", new Object[]{e.getMessage()});
      throw new ServiceException(LOCATION, e);
    }
  }

  /**
   * stop the PCD service
   */
  public void stop() throws ServiceRuntimeException {
    // The listener goes first, so no container callback runs while the service is being torn down.
    // A RuntimeException from any step is traced and rethrown, and the steps after it are skipped.
    try {
      unregisterContainerEventListener();
      mm_appServiceContext.getServiceState().unregisterRuntimeConfiguration();
      nzdmRecordingAppl.unregister();
      transportStop();
      textContainerProxy = null;
      changeRecordingStop();
      pcdStop();
      jmxStop();
      aclStop();
      softcacheStop();
      lockStop();
      poolStop();
      traceStop();
      // Cleared last because the soft cache and JMX log helpers read the cluster node id through
      // it; once it is null they fall back to the "node id not available" prefix.
      mm_appServiceContext = null;
      CATEGORY.infoT(LOCATION, "PCD Service stopped");
    } catch (RuntimeException e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "Error occured during shutdown of PCD Service: {0}", new Object[]{e.getMessage()}, e);
      throw e;
    }
  }

  /**
   * return the configuration properties of the service
   *
   * @return a Properties object with the configuration parameters
   */
  public Properties getProperties() {
    // Hands out a copy so callers cannot change the service state's own Properties; returns null
    // when the service state has none.
    Properties props = mm_appServiceContext.getServiceState().getProperties();
    if (props != null) {
      return (Properties) props.clone();
    } else {
      return null;
    }
  }

  /**
   * unregister event listener for service change
   */
  private void unregisterContainerEventListener() {
    try {
      // Failures are only logged, so stop goes on with the remaining teardown.
      mm_appServiceContext.getServiceState().unregisterContainerEventListener();
    } catch (Exception e) {
      String msg = e.getMessage();
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.registerListener] Change service deregistration failed: {0}", new Object[]{msg}, e);
      SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, null, "[PcdService.registerListener] Change service deregistration failed: {0}", new Object[]{msg});
    }
  }

  /**
   * register event listener for service change
   */
  private void registerContainerEventListener() {
    // Precondition: transportStart must already have run, since the listener registers
    // contentHandler.
    if (contentHandler == null) {
      throw new IllegalStateException("Event listener registration not possible - PCD content handler not yet initialized.");
    }
    try {
      // Adapter subclass overriding three callbacks; all other container events keep the adapter's
      // behaviour.
      ContainerEventListener listener = new ContainerEventListenerAdapter() {
                @Override
        @SuppressWarnings("deprecation")
        public void serviceStarted(String serviceName, Object serviceInterface) {
          // check if content is started 
          if (CONTENT_CONTAINER_SERVICE.equals(serviceName)) {

            try {
              // The service interface published under this name is cast to Helper; a
              // ClassCastException is a RuntimeException and is traced and rethrown below.
              Helper contentRtHelper = (Helper) serviceInterface;
              RegistryManager rman = contentRtHelper.getRegistryManager();
              try {
                // On any exception the handler is unregistered by CONTENT_HANDLER_NAME and
                // registered once more; a failure in the retry is not caught by this inner block.
                rman.registerContentHandler(contentHandler);
              } catch (Exception e) {
                LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.ContainerEventListenerAdapter.serviceStarted] " + CONTENT_CONTAINER_SERVICE + " registration failed, trying to unregister & reregister", e);
                SimpleLogger.log(SEVERITY_WARNING, CATEGORY, LOCATION, "com.sap.ep.pcd.000013", "[PcdService.ContainerEventListenerAdapter.serviceStarted] " + CONTENT_CONTAINER_SERVICE + "JMX registration failed");
                rman.unregisterContentHandler(CONTENT_HANDLER_NAME);
                rman.registerContentHandler(contentHandler);
              }
              if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
                LOCATION.debugT("Registered CDE content handler: " + CONTENT_HANDLER_NAME);
              }
            } catch (RuntimeException e) {
              LOCATION.traceThrowableT(SEVERITY_ERROR, "Registration of CDE content handler {0} failed: {1}", new Object[]{CONTENT_HANDLER_NAME, e.getMessage()}, e);
              // Rethrown so the container sees the failed registration after it has been traced.
              throw e;
            }

          }
        }

                @Override
        public void interfaceAvailable(String interfaceName, Object interfaceImpl) {
          /* set text container manager implementation in text container proxy */
          if (TEXT_CONTAINER_INTERFACE.equals(interfaceName) && textContainerProxy != null) {
            if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
              LOCATION.debugT("Initializing text container manager in proxy: " + interfaceImpl);
            }
            try {
              textContainerProxy.setTextContainerManager((TextContainerManager) interfaceImpl);
            } catch (Exception e) {
              LOCATION.traceThrowableT(SEVERITY_ERROR, "Initializing text container manager failed: {0}", new Object[]{e.getMessage()}, e);
              SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000006", "Initializing text container manager failed: {0}", new Object[]{e.getMessage()});
              // Wrapped in PcdRuntimeException so the failure propagates to the container instead
              // of leaving the proxy silently unset.
              throw new PcdRuntimeException(e);
            }
          } else if (interfaceName.equals(SHELL_INTERFACE)) {
            //register shell commands in Server
            ShellInterface shell = (ShellInterface) interfaceImpl;
            // Three cache info commands, each bound to the current service context, are registered
            // together in the shell.
            Command[] coms = new Command[3];
            coms[0] = new CacheInfoCommand(mm_appServiceContext);
            
            coms[1] = new CacheInfoCounterResetCommand(mm_appServiceContext);
            coms[2] = new CacheInfoDumpCommand(mm_appServiceContext);
            shell.registerCommands(coms);
            LOCATION.debugT("[PcdService.start()]  PCD-CacheInfoCommands registered with ServiceContext " + mm_appServiceContext);
          }
        }

                @Override
        public void interfaceNotAvailable(String interfaceName) {
          /* unset text container manager implementation in text container proxy */
          if (TEXT_CONTAINER_INTERFACE.equals(interfaceName) && textContainerProxy != null) {
            if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
              LOCATION.debugT("Deactivating text container manager in proxy.");
            }
            try {
              textContainerProxy.setTextContainerManager(null);
            } catch (TextContainerManagerException e) {
              LOCATION.traceThrowableT(SEVERITY_ERROR, "Deactivation of text container manager failed: {0}", new Object[]{e.getMessage()}, e);
              CATEGORY.warningT(LOCATION, "Deactivation of text container manager failed: {0}", new Object[]{e.getMessage()});
            }
          }
        }

      };

      // Holds exactly the three names that the callbacks above test for.
      Set<String> interestedServiceNames = new HashSet<String>();
      interestedServiceNames.add(CONTENT_CONTAINER_SERVICE);
      interestedServiceNames.add(TEXT_CONTAINER_INTERFACE);
      interestedServiceNames.add(SHELL_INTERFACE);
      try {
        // On any exception the existing listener is unregistered and registration is retried once;
        // a failure there falls to the outer catch, which only logs, so start goes on without the
        // listener.
        mm_appServiceContext.getServiceState().registerContainerEventListener(68, interestedServiceNames, listener);
      } catch (Exception e) {
        String msg = e.getMessage();
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.registerListener] Container event listener registration failed: {0}", new Object[]{msg}, e);
        SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000007", "[PcdService.registerListener] Container event listener failed: {0}", new Object[]{msg});
        mm_appServiceContext.getServiceState().unregisterContainerEventListener();
        mm_appServiceContext.getServiceState().registerContainerEventListener(68, interestedServiceNames, listener);
      }
    } catch (Exception e) {
      String msg = e.getMessage();
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.registerListener] Change service registration failed: {0}", new Object[]{msg}, e);
      SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000007", "[PcdService.registerListener] Change service registration failed: {0}", new Object[]{msg});
    }
  }

//<Block  Controlling the use of the Trace Service
  private void traceStart() {
    /* Controlling the use of the Trace Service*/
    mm_trace = Trace.getInstance();
    // mm_trace is a singleton, set up with PcdSAPLogger before any other step can trace through
    // it.
    mm_trace.initForServerUsage(new PcdSAPLogger());
  }

  private void traceStop() {
    // Runs as the last stop step because the earlier teardown steps still trace through mm_trace.
    mm_trace.shutdown();
    mm_trace = null;
  }

  /**
   * Returned as Object; null after stop.
   */
  public Object getTrace() {
    return mm_trace;
  }
//</Block  Controlling the use of the Trace Service

//<Block Database pool initalization and shutdown 

  private void poolStart() {
    try {
      // Called only for its side effect of creating and caching the pool factory.
      this.getPoolFactory();
    } catch (SQLException e) {
      SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000008", "[PcdService.start] PlPoolFactory initialization: {0}", new Object[]{e.toString()});
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.start] PlPoolFactory initialization: ", e);
    }
  }

  private void poolStop() {
    // Clearing the field means a later getPoolFactory call would build a new factory.
    mm_poolFactory.shutdown();
    mm_poolFactory = null;
  }

  private IPlPoolFactory getPoolFactory() throws SQLException {
    if (mm_poolFactory == null) {
      // Each property falls back to its DEFAULT_ constant when missing from the configuration.
      String intialContextFactory = pcdConfig.getConfiguration().getProperty("Pcd.Pl.InitialContextFactory", DEFAULT_INITIAL_CONTEXT_FACTORY);
      String providerUrl = pcdConfig.getConfiguration().getProperty("Pcd.Pl.ProviderUrl", DEFAULT_PROVIDER_URL);
      String datasource = pcdConfig.getConfiguration().getProperty("Pcd.Pl.Datasource", DEFAULT_DATASOURCE);
      // Created at most once while the field is set; the trace is attached right after creation,
      // so the factory must be built after traceStart.
      mm_poolFactory = PlPoolFactory.getInstanceFromDataSource(intialContextFactory, providerUrl, datasource);
      mm_poolFactory.setTrace(mm_trace);
    }
    return mm_poolFactory;
  }
//</Block DB pool administration

//<Block Soft cache related methods
  public Object getSoftCachesAdministration() {
    // Dereferences cacheAdministration, which is set only when softcacheStart succeeded.
    return cacheAdministration.getSoftCachesAdministration();
  }

  private void softcacheStart() {
    try {
      // If this constructor or CacheAdministration throws NotificationException, the error is
      // logged and cacheAdministration stays null.
      mm_notifMessenger = new NotificationMessenger(mm_appServiceContext);
      // Local proxy for the cache administration, separate from the jmxProxy field, which jmxStart
      // sets later.
      IJmxProxy jmxProxy = new JeeJmxProxy(mm_appServiceContext);
      cacheAdministration = new CacheAdministration(mm_trace, pcdConfig, mm_notifMessenger, jmxProxy);
      softcacheLog("Successfully set up SoftCache");
    } catch (NotificationException ne) {
      softcacheErr("Failed to set up SoftCache because of " + ne, SOFT_CACHE_MESSAGE_ID, ne);
    }
  }

  private void softcacheStop() {
    try {
      // remove registration from topic
      mm_notifMessenger.unregisterMessageListener(NOTIF_TARGET_SOFTCACHE);
    } catch (Exception e) {
      softcacheErr("Failed to unregister " + NOTIF_TARGET_SOFTCACHE + " while stopping the PCD service", SOFT_CACHE_MESSAGE_ID, e);
    }
    mm_notifMessenger.destroy();
    cacheAdministration.shutdown();
    softcacheLog("Shutdown NotificationAccessor");
  }

  /**
   * The prefix carries the current participant's cluster id; any exception while reading it, for
   * example after the context is cleared, gives the fallback prefix. The message is both logged
   * with the given ID and traced with the throwable.
   */
  private void softcacheErr(String s, String logMessageID, Throwable th) {
    String prefix;
    try {
      prefix = "[PcdService.softcache on " + mm_appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId() + "]: ";
    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.softcacheErr]: node id not available", e);
      prefix = "[PcdService.softcache (node id not available)]: ";
    }
    SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, logMessageID, prefix + s);
    LOCATION.traceThrowableT(SEVERITY_ERROR, prefix + s, th);
  }

  private void softcacheLog(String s) {
    // Builds the prefix only when info output on CATEGORY is writable, which avoids the cluster
    // lookup otherwise.
    if (SimpleLogger.isWritable(SEVERITY_INFO, CATEGORY)) {
      String prefix;
      try {
        prefix = "[PcdService.softcache on " + mm_appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId() + "]: ";
      } catch (Exception e) {
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.softcacheLog]: node id not available", e);
        prefix = "[PcdService.softcache (node id not available)]: ";
      }
      CATEGORY.infoT(LOCATION, prefix + s);
    }
  }

  //</Block Soft cache related methods

  //<Block Jmx Proxy Start up  
  private void jmxStart() {
    // Assigned before register runs, because register and unregister use this field.
    jmxProxy = new JeeJmxProxy(mm_appServiceContext);
    healthChecks = new HealthChecks();
    healthChecks.init(mm_trace);
    // The names given here must match those passed to unregister in jmxStop.
    register(healthChecks, "HealthChecks");
    register(new AttributePoolAdministration(mm_trace), "AttributePoolAdministration");
    jmxLog("Successfully set up JmxProxy");
  }

  private void jmxStop() {
    unregister("HealthChecks");
    unregister("AttributePoolAdministration");
    healthChecks.shutdown();
    healthChecks = null;
    jmxLog("Shutdown JmxProxy");
  }

  /**
   * InstanceAlreadyExistsException is itself a JMException; the inner catch handles it by
   * unregistering the old bean and registering once more, and any other JMException, including one
   * from the retry, is only reported through jmxErr.
   */
  private void register(Object mBean, String name) {
    try {
      try {
        jmxProxy.registerMBean(mBean, name);
      } catch (InstanceAlreadyExistsException iaee) {
        jmxProxy.unregisterMBean(name);
        jmxProxy.registerMBean(mBean, name);
      }
    } catch (JMException jme) {
      jmxErr("Error occured during start up of PCD Monitoring", jme);
    }
  }

  private void unregister(String name) {
    try {
      jmxProxy.unregisterMBean(name);
    } catch (JMException jme) {
      jmxErr("Error occured during stop of PCD Monitoring", jme);
    }
  }

  /**
   * Reports through the trace at DEBUG severity with the cluster id prefix; nothing is rethrown,
   * so JMX registration errors never stop start or stop.
   */
  private void jmxErr(String s, Exception ex) {
    String prefix;
    try {
      prefix = "[PcdService.jmx on " + mm_appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId() + "]: ";
    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.jmxErr]: node id not available", ex);
      prefix = "[PcdService.jmx (node id not available)]: ";
    }
    LOCATION.traceThrowableT(SEVERITY_DEBUG, prefix + s, ex);
  }

  /**
   * Logs with a message ID at info level, but only when info output on CATEGORY is writable.
   */
  private void jmxLog(String s) {
    if (SimpleLogger.isWritable(SEVERITY_INFO, CATEGORY)) {
      String prefix;
      try {
        prefix = "[PcdService.jmx on " + mm_appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getClusterId() + "]: ";
      } catch (Exception e) {
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.jmxLog]: node id not available", e);
        prefix = "[PcdService.jmx (node id not available)]: ";
      }
      SimpleLogger.log(SEVERITY_INFO, CATEGORY, LOCATION, "com.sap.ep.pcd.000010", prefix + s);
    }
  }

//</Block Jmx Proxy Start up  

//<Block ACL Factory
  private void aclStart() {
    // Combines the user management ACL manager with the PCD trace.
    mm_aclFactory = new AclFactory(UMFactory.getAclManager(), mm_trace);
  }

  private void aclStop() {
    mm_aclFactory = null;
  }

//</Block ACL Factory

  //<Block RoleProvider
  /**
   * Return the RoleProvider's id
   * @return The id's role provider
   */
  public String getRoleProviderId() {
    // Delegates to the PortalPrincipalFactory singleton, so it works whether or not the service is
    // started.
    return PortalPrincipalFactory.getInstance().getRoleProviderId();
  }

  /**
   * Set the RoleProvider's id
   * @param roleProviderId RoleProvider's id
   */
  public void setRoleProviderId(String roleProviderId) {
    PortalPrincipalFactory.getInstance().setRoleProviderId(roleProviderId);
  }

//<Block PortalPrincipalFactory

  /**
   * Return the PortalPrincipal Factory
   * @return The factory
   */
  public Object getPortalPrincipalFactory() {
    return PortalPrincipalFactory.getInstance();
  }

  /**
   * Return the Change Recording Proxy
   * @return The change recording proxy
   */
  public Object getChangeRecordingProxy() {
    // Null before start, after stop, or when changeRecordingStart failed before the proxy was
    // fetched.
    return changeRecordingProxy;
  }

//</Block PortalPrincipalFactory

//<Block LockManagerFactory
  /**
   * Create and initialize the LockManagerFactory
   */
  private void lockStart() {
    // Creates the factory only once; a repeated call keeps the existing instance.
    if (mm_lockManagerFactory == null) {
      try {
        // If getPoolFactory throws, the field stays null; if initialize or updateConfiguration
        // throws, the field is already set even though set-up did not finish.
        IPlPoolFactory pool = getPoolFactory();
        mm_lockManagerFactory = LockManagerFactory.getInstance();
        mm_lockManagerFactory.initialize(pool, mm_trace);
        mm_lockManagerFactory.updateConfiguration(pcdConfig.getConfiguration());
      } catch (Exception e) {
        SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000011", "[PcdService.getMyLockManagerFactory] Lock manager not available: {0}", new Object[]{e.getMessage()});
        LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.getMyLockManagerFactory] Lock manager not available: ", e);
      }
    }
  }

  private void lockStop() {
    mm_lockManagerFactory.shutdown();
    mm_lockManagerFactory = null;
    // Also shuts down the LockStatements singleton, which getApplicationIds reads.
    LockStatements.getInstance().shutdown();
  }
//</Block LockManagerFactory

//<Block JNDI Resolver 

  /**
   * Registers the Pcd Resolver and initializes the PCD
   */
  private void pcdStart(ApplicationServiceContext serviceContext) throws NamingException {
    // Resolver singleton registered with the ResolverManager, using the same single
    // unregister-and-retry pattern as the other registrations.
    mm_resolver = JNDIResolver.getInstance();
    try {
      ResolverManager.getInstance().registerResolver(mm_resolver);
    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.pcdStart]: Unable to register Resolver, trying to unregister & reregister", e);
      ResolverManager.getInstance().unregisterResolver(mm_resolver);
      ResolverManager.getInstance().registerResolver(mm_resolver);
    }

    //start GL supplement service
    String sEnqueueLock = "com.sap.portal.pcd.glservice.generic_layer";
    // The loader is passed into Pcd.init and receives the ACL factory only after init has
    // returned.
    IPcdFactoryLoader factoryLoader = new PcdFactoryLoader();

    // create enqueue proxy
    EnqueueProxy enqueueProxy = new EnqueueProxy();
    // Initialised with the stored service context before Pcd.init receives it.
    enqueueProxy.init(mm_appServiceContext);
    mm_pcd = Pcd.getInstance();

    // The timeout manager is fetched from the object registry by service name and wrapped in a
    // proxy for Pcd.
    TimeoutManager timeoutManager = (TimeoutManager) serviceContext.getContainerContext().getObjectRegistry().getServiceInterface("timeout");
    // The current participant's name serves as the node id for Pcd.init and for PersCleanupEngine.
    String clusterNodeId = serviceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getName();

    // Receives nearly every object built by the earlier steps; null values pass through unchanged,
    // except cacheAdministration, which is dereferenced here.
    mm_pcd.init(pcdConfig, mm_poolFactory, mm_trace, cacheAdministration.getSoftCachesAdministration(), new JndiProxy(), enqueueProxy, new PlTxManagerProxy(),
            (IPortalPrincipalFactory) getPortalPrincipalFactory(), mm_lockManagerFactory, factoryLoader, sEnqueueLock, textContainerProxy, new TimeoutManagerProxy(timeoutManager), clusterNodeId,
            new ThreadSystemProxy(serviceContext.getCoreContext().getThreadSystem()), nzdmRecordingAppl, changeRecordingProxy, new ServiceMethods());
    factoryLoader.initAclFactory(mm_aclFactory);
    // UM event notification is set up only after init, on the initialised Pcd instance.
    mm_pcd.initUmEventNotification();
    PersCleanupEngine.getInstance().init(clusterNodeId);
  }

  private void pcdStop() {
    // On an unregistration failure the resolver is kept and a severe trace is written; the Pcd
    // shutdown still runs.
    if (mm_resolver != null) {
      try {
        ResolverManager.getInstance().unregisterResolver(mm_resolver);
        mm_resolver = null;
      } catch (Exception e) {
        mm_trace.severe(mm_trace.getLocation("Gl.Admin"), "[PcdService.pcdStop] unregistration of JNDIResolver failed!", e);
      }
    }
    mm_pcd.shutdown();
    mm_pcd = null;
    // The principal listener singleton is shut down together with the generic layer.
    PortalPrincipalListener.getInstance().shutdown();
  }

  public IAdministration getAdministration() {
    // Returns the Administration singleton whether or not the service is started.
    return Administration.getInstance();
  }

  /* (non-Javadoc)
   * @see com.sap.tc.pcd.gl.IPcdService#getPcdUtils()
   */
  public IPcdUtils getPcdUtils() {
    // Throws IllegalStateException before start and after stop.
    if (mm_pcd != null) {
      return mm_pcd.getPcdUtils();
    }
    throw new IllegalStateException("Pcd not yet initialized!");
  }

  /* (non-Javadoc)
   * @see com.sap.tc.pcd.gl.IPcdService#getPcdObjectFactory()
   */
  @Deprecated
  public IPcdObjectFactory getPcdObjectFactory() {
    // Unlike getPcdUtils, this variant returns null when the service is not started.
    return (mm_pcd != null) ? mm_pcd.getPcdObjectFactory() : null;
  }

  /* (non-Javadoc)
   * @see com.sap.tc.pcd.gl.IPcdService#getTransportHandler(String, Hashtable)
   */
  @Override
  public Object getTransportHandler(String aHandlerKey, Hashtable theOptions) {
    // Delegates with a null import modifier.
    return this.getTransportHandler(aHandlerKey, null, theOptions);
  }

  /* (non-Javadoc)
   * @see com.sap.tc.pcd.gl.IPcdService#getTransportHandler(String, IImportModifier, Hashtable)
   */
  public Object getTransportHandler(String aHandlerKey, IImportModifier importModifier, Hashtable theOptions) {

    try {
      // A TransportException is swallowed, so null means no handler could be built.
      return PcdGlImportTransportHandlerFactory.getInstance().getTransportHandler(aHandlerKey, importModifier, theOptions);
    } catch (TransportException e) {
      return null;
    }
  }

  /**
   * Gets the export handler for the object 
   * @param objectToExport name of object
   * @param env environment
   * @return the export handler for this object
   */
  public Object getExportHandler(String objectToExport, Hashtable<?, ?> env) {
    try {
      // The object name is parsed as a PcdName; an invalid name makes this return null.
      return new PcdGlTransportManager(new PcdName(objectToExport), (Hashtable) env);
    } catch (InvalidNameException ine) {
      return null;
    }
  }

  public Object getAclFactory() {
    return mm_aclFactory;
  }

  public Object getConfigAdmin() {
    return pcdConfig;
  }

  public List getApplicationIds() {
    // Reads the application IDs from the LockStatements singleton.
    return LockStatements.getInstance().getLockApplications().getAExistingApplicationIds();
  }

  /**
   * Returns the LockManagerFactory
   * @return ILockManagerFactory implementation
   */
  public Object getLockManagerFactory() {
    return mm_lockManagerFactory;
  }

  public IDiProxyRegistry getDiProxyRegistry() {
    // Returns the Pcd singleton itself, not mm_pcd, so it does not depend on start having run.
    return Pcd.getInstance();
  }

//</Block JNDI Resolver   

  //<Block Transport service start and stop methods
  public Object getBasicTransport() {
    // Set only between transportStart and transportStop.
    if (basicTransport == null) {
      throw new IllegalStateException("PCD Service is not started.");
    }
    return basicTransport;
  }

  public Object getTransportProcessor() {
    if (transportProcessor == null) {
      throw new IllegalStateException("PCD Service is not started.");
    }
    return transportProcessor;
  }

  /**
   * Initializes the transport, registers the transport processor factories
   * at the resolver and creates the content handler
   * @throws NamingException
   *           if naming service can not be used
   */
  private void transportStart() throws NamingException, ContentHandlerException {
    // The transport trace and Logger are initialised before the Transport object is created.
    PcdTraceLogger.initTrace(mm_trace);
    Logger.init(PcdTraceLogger.class);
    basicTransport = new Transport();
    transportProcessor = new TransportProcessorImpl(pcdConfig);
    transportProcessor.init(false);
    // Requires mm_resolver from pcdStart; transportStop removes these factories again by class
    // name.
    mm_resolver.registerObjectFactory(new TransportProcessorObjectFactory());
    mm_resolver.registerStateFactory(new TransportProcessorStateFactory());
    // The handler wraps the transport processor; the container listener registers it once the
    // content container service starts.
    contentHandler = new PcdContentHandler(transportProcessor);
  }

  private void transportStop() {

    try {
      // Looks the content container up again by its service name; any failure is traced and the
      // teardown continues.
      InitialContext initialContext = new InitialContext();
      Helper contentRtHelper = (Helper) initialContext.lookup(CONTENT_CONTAINER_SERVICE);
      RegistryManager rman = contentRtHelper.getRegistryManager();
      rman.unregisterContentHandler(CONTENT_HANDLER_NAME);
      if (SimpleLogger.isWritable(SEVERITY_DEBUG, LOCATION)) {
        LOCATION.debugT("Unregistered CDE content handler: " + CONTENT_HANDLER_NAME);
      }
    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "Unregistering of PCD Content Handler failed: {0}", new Object[]{e}, e);
    }

    contentHandler = null;
    // Class names match the factory instances registered in transportStart.
    mm_resolver.unregisterObjectFactory(TransportProcessorObjectFactory.class.getName());
    mm_resolver.unregisterStateFactory(TransportProcessorStateFactory.class.getName());
    basicTransport = null;
    transportProcessor = null;
  }

  /**
   * sets up and registers Change Recording
   */
  private void changeRecordingStart() {
    try {
      // Any exception here is logged; the proxy may then be null, or set but without its callback
      // or listener.
      ChangeRecordingProxy.init(this);
      changeRecordingProxy = ChangeRecordingProxy.getInstance();
      changeRecordingProxy.register(new PcdCrCallback());
      changeRecordingProxy.addChangeRecordingListener(ChangeRecordingEventListener.getInstance());

    } catch (Exception e) {
      LOCATION.traceThrowableT(SEVERITY_ERROR, "[PcdService.changeRecordingStart] Change recording registration failed", e);
      SimpleLogger.log(SEVERITY_ERROR, CATEGORY, LOCATION, "com.sap.ep.pcd.000013", "[PcdService.changeRecordingStart] Change recording registration failed");

    }
  }

  private void changeRecordingStop() {
    // shut down Change Recording
    if (changeRecordingProxy != null) {
      // The listener is removed before the proxy unregisters.
      changeRecordingProxy.removeChangeRecordingListener(ChangeRecordingEventListener.getInstance());
      changeRecordingProxy.unregister();
    }
    // Cleared in every case, so getChangeRecordingProxy returns null after stop.
    changeRecordingProxy = null;
  }
  //</Block Transport service start and stop methods

  //<Block Methods for Configuration Handling
  public IConfiguration getConfiguration() {
    // These configuration methods delegate to pcdConfig, which start creates.
    return pcdConfig.getConfiguration();
  }

  /**
   * Returns all clients registered at the configuration administration service.
   * 
   */
  public List getRegisteredClients() {
    return pcdConfig.getRegisteredClients();
  }

  public void register(IConfigurable configurable) {
    pcdConfig.register(configurable);
  }

  public void rereadConfigurationFiles() throws ConfigurationException {
    pcdConfig.rereadConfigurationFiles();
  }

  public void unregister(IConfigurable configurable) {
    pcdConfig.unregister(configurable);
  }

  //</Block Methods for Configuration Handling
  
  /**
   * Allows to reset soft caches. Thereby the content of soft caches will not be reloaded. 
   * 
   */
  public void handleSoftCachesRelease() {
    // Notifies every observer of the filtered notification engine singleton.
    XfsFilteredNotificationEngine.getInstance().notifyAllObservers();
  }

  public IAdminTraceability getAdminTraceability() {
    // Creates a new instance on each call.
    return new AdminTraceabilityImpl();
  }
  
  /**
   * Inner class that reads the outer mm_appServiceContext, so it works only while the service is
   * started; an instance is passed into Pcd.init.
   */
  class ServiceMethods implements IServiceMethods {

        @Override
    public Set<Integer> getClusterInstanceIds() {
      ClusterElement[] clusterElements = mm_appServiceContext.getClusterContext().getClusterMonitor().getParticipants();
      // Group ids of all participants go into a set, so duplicates collapse: four participants
      // with group ids 1, 1, 2, 2 give {1, 2}.
      Set<Integer> instanceIds = new HashSet<Integer>(clusterElements.length);

      for (int i = 0; i < clusterElements.length; i++) {
        ClusterElement clusterElement = clusterElements[i];
        int id = clusterElement.getGroupId();
        instanceIds.add(id);
      }

      return instanceIds;
    }

        @Override
    public Integer getClusterInstanceId() {
      // Autoboxed group id of the participant this node runs as.
      return mm_appServiceContext.getClusterContext().getClusterMonitor().getCurrentParticipant().getGroupId();
    }
  }

}
