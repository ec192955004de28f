package com.torberel.portal.pcd.gl.standalone;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.services.timeout.TimeoutManager;
import com.sap.portal.locks.LockManagerFactory;
import com.sap.security.api.UMFactory;
import com.sap.tc.pcd.nzdm.recording.PcdNzdmRecordingApplication;
import com.sap.tc.pcd.proxies.EnqueueProxy;
import com.sap.tc.pcd.proxies.JndiProxy;
import com.sap.tc.pcd.proxies.PcdFactoryLoader;
import com.sap.tc.pcd.proxies.PcdSAPLogger;
import com.sap.tc.pcd.proxies.ThreadSystemProxy;
import com.sap.tc.pcd.proxies.TimeoutManagerProxy;
import com.sap.tc.pcd.proxies.cr.ChangeRecordingProxy;
import com.sap.tc.pcd.proxies.um.PortalPrincipalFactory;
import com.torberel.portal.acl.AclFactory;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdInitialContextFactory;
import com.torberel.portal.pcd.gl.admin.IPcdFactoryLoader;
import com.torberel.portal.pcd.gl.admin.IServiceMethods;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.trace.Trace;
import com.torberel.portal.softcache.INotificationCommunication;
import com.torberel.portal.softcache.SoftCachesAdministration;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.command.ActiveMQQueue;

/**
 * Starts the PCD outside of the application server, as the admin tools do: the settings come from
 * a properties file, the database from a JDBC URL (keys Pcd.Pl.JdbcDriver, Pcd.Pl.JdbcUrl,
 * Pcd.Pl.DatabaseUser, Pcd.Pl.DatabasePassword; the tools build the URL from
 * Pcd.Pl.JdbcUrlTemplate when it is not given). The PCD runs with the project's own
 * collaborators; the transaction manager, the enqueue server and the cluster of the application
 * server are replaced by the stand-ins of this package.
 */
public final class Init {

  public static final String JDBC_DRIVER = "Pcd.Pl.JdbcDriver";

  public static final String JDBC_URL = "Pcd.Pl.JdbcUrl";

  public static final String DATABASE_USER = "Pcd.Pl.DatabaseUser";

  public static final String DATABASE_PASSWORD = "Pcd.Pl.DatabasePassword";

  /**
   * The URL of the JMS broker that carries the indexing messages, such as
   * "vm://pcd?broker.persistent=false" for a broker inside this VM; without it no queue is bound.
   */
  public static final String JMS_BROKER_URL = "Pcd.Gl.Jms.BrokerUrl";

  /** the name of this node in the cluster notifications and the personalization cleanup */
  public static final String NODE_ID = "Pcd.Gl.ClusterNodeId";

  /** the package of the URL context factories of pcd:, pcdpers:, pcdshort:, ucd: and ucdroot: */
  private static final String URL_PROVIDERS = "com.torberel.jndi.providers";

  /**
   * There is one instance per VM, and init() and initPlFactory() synchronize on it.
   */
  private static final Init INSTANCE = new Init();

  private Properties properties = new Properties();

  private StandaloneConfiguration configuration = new StandaloneConfiguration(properties);

  /** driver, URL and user of the database the connection pool was made for, or null */
  private String connectedTo;

  private Init() {
  }

  public static Init getInstance() {
    return INSTANCE;
  }

  /**
   * Takes the settings, starts the trace on them and makes the PCD's URL schemes known to JNDI.
   */
  public synchronized void init(Properties props) {
    String prefixes = System.getProperty(Context.URL_PKG_PREFIXES);
    // The provider package is appended only when it is absent, so repeated init() calls do not
    // grow the JNDI prefix list. An existing list is extended after a ":".
    if (prefixes == null || prefixes.indexOf(URL_PROVIDERS) < 0) {
      System.setProperty(Context.URL_PKG_PREFIXES, prefixes == null ? URL_PROVIDERS : prefixes + ":" + URL_PROVIDERS);
    }
    properties = props;
    // The configuration is rebuilt so that it reads the new settings, not the previous properties
    // object.
    configuration = new StandaloneConfiguration(props);
    Trace.getInstance().initForStandaloneUsage(configuration, new PcdSAPLogger());
  }

  /**
   * True when the settings name the database completely, so initPlFactory() can connect.
   */
  public boolean canConnect() {
    // The password is optional; initPlFactory() uses "" when it is missing.
    return properties.getProperty(JDBC_DRIVER) != null && properties.getProperty(JDBC_URL) != null && properties.getProperty(DATABASE_USER) != null;
  }

  /**
   * Connects to the database of the settings and starts the PCD on it.
   */
  public void initPlFactory() {
    initPlFactory(properties.getProperty(JDBC_DRIVER), properties.getProperty(JDBC_URL), properties.getProperty(DATABASE_USER),
                  properties.getProperty(DATABASE_PASSWORD, ""));
  }

  /**
   * Connects to the given database and starts the PCD on it: persistence layer, caches, locks,
   * principals, ACLs and the personalization cleanup.
   */
  public synchronized void initPlFactory(String driver, String url, String user, String password) {
    try {
      // The database key is built from driver, URL and user, so a changed password alone does not
      // count as another database. For example, driver "D", URL "jdbc:x" and user "u" give "D
      // jdbc:x u".
      String database = driver + " " + url + " " + user;
      if (!database.equals(connectedTo)) {
        // another database: a PCD running in this VM (on the last one, or started by other means)
        // stops and the pool goes (the pool factory refuses other parameters while it exists,
        // e.g. after a failed attempt)
        if (Pcd.getInstance().getTrace() != null) {
          Pcd.getInstance().shutdown();
        }
        try {
          PlPoolFactory.getInstance().shutdown();
        } catch (SQLException none) {
          // no pool yet
        }
      }
      // connectedTo is set only after the pool exists. A failed connection leaves it unchanged, so
      // the next call with another database shuts the pool down again first.
      PlPoolFactory poolFactory = PlPoolFactory.getInstanceFromJdbcUrl(driver, url, user, password);
      connectedTo = database;
      Trace trace = Trace.getInstance();
      poolFactory.setTrace(trace);
      SoftCachesAdministration softCaches = SoftCachesAdministration.getInstance();
      softCaches.init(trace, configuration, new SingleInstance(), null);
      LockManagerFactory lockManagerFactory = LockManagerFactory.getInstance();
      lockManagerFactory.initialize(poolFactory, trace);
      ChangeRecordingProxy.init(configuration);
      PcdNzdmRecordingApplication recordingApplication = PcdNzdmRecordingApplication.getInstance();
      recordingApplication.init();
      String nodeId = properties.getProperty(NODE_ID, "standalone");
      // The indexing queue is bound before pcd.init(), so its names already exist when the PCD
      // starts.
      if (properties.getProperty(JMS_BROKER_URL) != null) {
        bindIndexingQueue(properties.getProperty(JMS_BROKER_URL));
      }
      IPcdFactoryLoader factoryLoader = new PcdFactoryLoader();
      Pcd pcd = Pcd.getInstance();
      // The pool, soft caches, lock manager, change recording and recording application are set up
      // before this call, which receives them. The ACL factory, UM event notification and cleanup
      // follow it.
      pcd.init(configuration, poolFactory, trace, softCaches, new JndiProxy(), new EnqueueProxy(), new JdbcTxManager(),
               PortalPrincipalFactory.getInstance(), lockManagerFactory, factoryLoader, "com.sap.portal.pcd.glservice.generic_layer", null,
               new TimeoutManagerProxy(new TimeoutManager()), nodeId, new ThreadSystemProxy(new ThreadSystem()), recordingApplication,
               ChangeRecordingProxy.getInstance(), new SingleInstance());
      // The ACL factory is attached to the same loader that pcd.init() received.
      factoryLoader.initAclFactory(new AclFactory(UMFactory.getAclManager(), trace));
      pcd.initUmEventNotification();
      PersCleanupEngine.getInstance().init(nodeId);
    } catch (SQLException e) {
      throw new PlRuntimeException("Cannot connect to " + url, e);
    } catch (NamingException e) {
      throw new PlRuntimeException("Cannot start the PCD on " + url, e);
    }
  }

  /**
   * Binds the connection factory and the queue of the indexing messages in the server's naming,
   * under the names the PCD looks them up by. A "vm:" URL starts the broker inside this VM.
   */
  private static void bindIndexingQueue(String brokerUrl) throws NamingException {
    Hashtable env = new Hashtable();
    // The server's JNDI implementation is named explicitly, so the binding does not depend on the
    // initial context factory of the system properties.
    env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sap.engine.services.jndi.InitialContextFactoryImpl");
    Context naming = new InitialContext(env);
    ActiveMQConnectionFactory factory = new ActiveMQConnectionFactory(brokerUrl);
    // the messages carry a HashMap of URL strings to Byte crawl types
    factory.setTrustedPackages(Arrays.asList("java.util", "java.lang"));
    // rebind replaces an existing binding, so a later call with another broker URL overwrites the
    // earlier factory and queue.
    naming.rebind("jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory", factory);
    naming.rebind("jmsqueues/default/PcmIndexingChangeListenerQueue", new ActiveMQQueue("PcmIndexingChangeListenerQueue"));
  }

  /**
   * The root of the "pcd:" namespace; without an environment it acts as the PCD's service user.
   */
  public IPcdContext getInitialPcdContext(Hashtable env) throws NamingException {
    // A caller's environment is used as it is and gets no principal added. Only a null environment
    // acts as the service user.
    Hashtable environment = env == null ? new Hashtable() : env;
    if (env == null) {
      environment.put(Context.SECURITY_PRINCIPAL, Pcd.getInstance().getServiceUser());
    }
    return (IPcdContext) new PcdInitialContextFactory().getInitialContext(environment);
  }

  /**
   * The cluster of the standalone PCD: this single instance, so cache changes have no other node
   * to be sent to.
   */
  private static class SingleInstance implements IServiceMethods, INotificationCommunication {

    /**
     * Notifications are dropped, since there is no other node to send them to.
     */
    public void createNotification(int actionType, String applicationName, Object cacheId, Object objectKey, String message) {
    }

    public void triggerNotifyNow() {
    }

    public void notifyNow() {
    }

    public Set<Integer> getClusterInstanceIds() {
      // The cluster consists of exactly one instance, with id 0.
      return Collections.singleton(getClusterInstanceId());
    }

    public Integer getClusterInstanceId() {
      return Integer.valueOf(0);
    }
  }
}
