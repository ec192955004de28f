/*
 * Exposes portal administration operations, mostly by delegating to other singletons: cache
 * eviction, configuration queries, and listing, removing and cloning personalization. The
 * overloads without a principal fall back to the everyone group. getIndexingInstanceIds reconciles
 * the online cluster ids with an instance registry stored under a fixed PCD path. It stamps a down
 * time on absent instances, and once they have been gone long enough or were left STARTING, it
 * unbinds their registry entry and drains their queued JMS messages on a background thread.
 * IndexerTransactionListener uses the resulting id list to send one indexing message per instance.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.config.IConfiguration;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.pers.PcdPersInitialContextFactory;
import com.torberel.portal.pcd.gl.pers.PcdPersRootContext;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;

import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

public class Administration implements IAdministration {
  private static final String INDEXING_REGISTRY_PATH = "com.sap.portal.system/pcm_indexing_instanceRegistry";
  private static final String INSTANCE_ID_ATTR_NAME = "com.sap.portal.indexing.instanceId";
  private static final String INSTANCE_STATUS_STARTING = "STARTING";
  private static final String INSTANCE_STATUS_ATTR_NAME = "com.sap.portal.indexing.instanceStatus";
  private static final String INSTANCE_DOWN_TIME_ATTR_NAME = "com.sap.portal.indexing.instanceDownTime";
  private static final String INSTANCE_ID_JMS_ATTRIBUTE = "instanceId";
  private static final String FACTORY_JNDI = "jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory";
  private static final String REQUEST_QUEUE_JNDI = "jmsqueues/default/PcmIndexingChangeListenerQueue";

  //Make sure that there are no multiple instances of the Administration class!
  private static Administration INSTANCE = new Administration();

  /**
   * Returns the eagerly created shared instance; the null check re-creates it only if the field
   * has been cleared.
   */
  public static Administration getInstance() {
    if (INSTANCE == null)
      INSTANCE = new Administration();
    return INSTANCE;
  }

  public void removeObjectFromCache(String nameInNamespace) throws NamingException {
    XfsFactory.getInstance().removeObjectFromCacheAndNotify(nameInNamespace);
  }
  
  public void removeObjectFromCacheClusterWide(String nameInNamespace) throws NamingException {
    XfsNotificationEngine.getInstance().removeObjectFromCacheClusterWide(nameInNamespace);
  }

  public void releaseCompleteCache() throws NamingException {
    Pcd.getInstance().getCacheAdmin().releaseAllItems();
  }

  public List getConfigurationParameters() {
    return GlConfigAdmin.getInstance().getConfigurationParameters();
  }

  /**
   * Yields null instead of failing when GlConfigAdmin holds no configuration, which is the case
   * before its init and after its shutdown.
   */
  public Properties getConfigurationProperties() {
    IConfiguration configuration = GlConfigAdmin.getInstance().getConfiguration();
    return configuration != null ? configuration.getProperties() : null;
  }

  public List getPersonalizingPrincipalIds(String nameInNamespace, List principalIds) throws NamingException {
    return PcdPersObjectFactory.getInstance().searchPersonalizingPrincipals(nameInNamespace, principalIds);
  }

  /**
   * Lists the pers URL context for the user under the everyone group principal and returns only
   * the bound names, so an empty Vector means the listing had no entries; listing failures surface
   * as NamingException.
   */
  public List getPersonalizedObjects(String userId) throws NamingException {
    Object everyoneGroup = Pcd.getInstance().getEveryoneGroup();
    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, everyoneGroup);
    Context initialPersContext = new InitialContext(env);
    NamingEnumeration listEnum = initialPersContext.list(PcdPersURLContext.PCDPERS_SCHEMA_PREFIX + userId);
    Vector result = new Vector();
    while (listEnum.hasMore()) {
      NameClassPair ncp = (NameClassPair) listEnum.next();
      
      result.add(ncp.getName());
    }
    return result;
  }

  /**
   * Uses the everyone group as the security principal; call the three-argument form to act under
   * another principal.
   */
  public void removePersonalization(List principalIds, List objectIds) throws NamingException {
    Object everyoneGroup = Pcd.getInstance().getEveryoneGroup();
    removePersonalization(principalIds, objectIds, everyoneGroup);
  }

  public void removePersonalization(List principalIds, List objectIds, Object securityPrincipal) throws NamingException {
    PcdPersObjectFactory.getInstance().removePersonalization(principalIds, objectIds, securityPrincipal);
  }

  public void clonePersonalization(String sourcePrincipalId, List targetPrincipalIds, boolean overwrite) throws NamingException {
    Object everyoneGroup = Pcd.getInstance().getEveryoneGroup();
    clonePersonalization(sourcePrincipalId, targetPrincipalIds, overwrite, everyoneGroup);
  }

  /**
   * Builds the pers root context directly from PcdPersInitialContextFactory rather than through
   * InitialContext, so the cast to PcdPersRootContext relies on that factory's return type, then
   * copies the source principal's personalization to the targets.
   */
  public void clonePersonalization(String sourcePrincipalId, List targetPrincipalIds, boolean overwrite, Object securityPrincipal) throws NamingException {
    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
    PcdPersRootContext persAdmin = (PcdPersRootContext) new PcdPersInitialContextFactory().getInitialContext(env);
    persAdmin.copy(sourcePrincipalId, targetPrincipalIds, overwrite);
  }

  /**
   * Same as the four-argument form except that name is also handed to copy.
   */
  public void clonePersonalization(String name, String sourcePrincipalId, List targetPrincipalIds, boolean overwrite, Object securityPrincipal) throws NamingException {
    Hashtable env = new Hashtable();
    env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
    PcdPersRootContext persAdmin = (PcdPersRootContext) new PcdPersInitialContextFactory().getInitialContext(env);
    persAdmin.copy(sourcePrincipalId, targetPrincipalIds, name, overwrite);
  }
  
  public String getIndexPolicy() {
    return GlConfiguration.getInstance().getIndexPolicy();
  }
  
  public long getInstanceDowntime() {
    return GlConfiguration.getInstance().getInstanceDowntime();
  }

  public boolean getIndexedSearchActive() {
    return GlConfiguration.getInstance().getIndexedSearchActive();
  }
  
  
  /**
   * Starts from the online cluster ids and adds registered ones that still count as alive.
   * Example: online {1,2}, registry holds 2, 3 (STARTING), 4 (no down time) and 5 (down for 10
   * minutes, configured downtime 5 minutes). 2 is already online; 3 and 5 are unbound, drained and
   * dropped; 4 gets a down time stamp and stays, giving {1,2,4}. A NamingException yields an empty
   * array; other exceptions propagate.
   */
  public Integer[] getIndexingInstanceIds() {
    Set<Integer> onlineIdsSet = Pcd.getInstance().getClusterInstanceIds();
    Integer[] results;
    
    try {
        IPcdContext ctx = getPcdRootContext();
        IPcdContext registryCtx = (IPcdContext) ctx.lookup(INDEXING_REGISTRY_PATH);
        NamingEnumeration<NameClassPair> ne = registryCtx.list("");
        while (ne.hasMoreElements()) {
          NameClassPair nameClassPair = ne.nextElement();
          IPcdContext registryObjectCtx = (IPcdContext) ctx.lookup(nameClassPair.getNameInNamespace());
          Attributes attrs = registryObjectCtx.getAttributes("");
          Attribute attr = attrs.get(INSTANCE_ID_ATTR_NAME);
          // Registry children without the instance id attribute are ignored; the value must be an
          // Integer for the cast below.
          if (attr != null) {
            Integer id = (Integer) attr.get();
            
            // only registered instances that are not currently online need to be checked
            if (onlineIdsSet.add(id)) {
              Attribute instanceStatusAttr = attrs.get(INSTANCE_STATUS_ATTR_NAME);
              Object instanceStatus = instanceStatusAttr.get();

              // An instance still marked STARTING while not online is treated as gone at once,
              // without waiting for the downtime.
              if (INSTANCE_STATUS_STARTING.equals(instanceStatus)) {
                registryCtx.unbind(registryObjectCtx.getAtomicName());
                consumeMessages(id.toString());
                // Removing the id keeps it out of the result, so no further indexing messages are
                // addressed to it.
                onlineIdsSet.remove(id);
                continue;
              }
              
              Attribute instanceDownTimeAttr = attrs.get(INSTANCE_DOWN_TIME_ATTR_NAME);
              
              // First time the instance is seen offline: the current time is recorded and the id
              // stays in the result until the downtime has elapsed.
              if (instanceDownTimeAttr == null) {
                instanceDownTimeAttr = Pcd.getInstance().getPcdUtils().createPcdAttribute(PcdAttributeValueType.LONG, INSTANCE_DOWN_TIME_ATTR_NAME, false);
                instanceDownTimeAttr.add(Long.valueOf(System.currentTimeMillis()));
                ModificationItem mi = new ModificationItem(DirContext.ADD_ATTRIBUTE, instanceDownTimeAttr);
                registryObjectCtx.modifyAttributes("", new ModificationItem[] { mi });
                continue;
              }
              
              Long time = (Long) instanceDownTimeAttr.get();
              
              long instanceDowntime = GlConfiguration.getInstance().getInstanceDowntime();

              // Both sides are milliseconds; e.g. with a downtime of 300000, a stamp 400000 ms old
              // expires the entry while one 200000 ms old keeps it.
              if (System.currentTimeMillis() - time > instanceDowntime) {
                registryCtx.unbind(registryObjectCtx.getAtomicName());
                consumeMessages(id.toString());
                onlineIdsSet.remove(id);
              }
            } 
          } 
        } 
        results = onlineIdsSet.toArray(new Integer[onlineIdsSet.size()]);
      } catch (NamingException e) {
        results = new Integer[0];
      } 
    return results;
  }

  public long getIndexingStartupDelayMillis() {
    return GlConfiguration.getInstance().getIndexingStartupDelayMillis();
  }

  /**
   * Runs the drain on its own thread, so getIndexingInstanceIds returns without waiting on the
   * queue.
   */
  private void consumeMessages(String instanceId) {
    Pcd.getInstance().getThreadSystem().startThread(new MessageConsumer(instanceId), "MESSAGE CONSUMER", "MESSAGE CONSUMER: " + instanceId);
  }

  /**
   * Removes every queued indexing message whose instanceId property equals the given id, so
   * messages for an instance dropped from the registry do not stay on the shared queue.
   */
  class MessageConsumer implements Runnable {
    private String instanceId;

    public MessageConsumer(String instanceId) {
      this.instanceId = instanceId;
    }

    public void run() {
      // Any failure, from the JNDI lookup to receiving, is swallowed, so the thread simply ends
      // and the remaining messages stay queued.
      try {
        Properties properties = new Properties();
        properties.put("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
        Context ctx = new InitialContext(properties);
        QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory");
        Queue requestQueue = (Queue) ctx.lookup("jmsqueues/default/PcmIndexingChangeListenerQueue");
        QueueConnection queueConnection = null;
        try {
          queueConnection = factory.createQueueConnection();
          QueueSession queueSession = null;
          try {
            queueSession = queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
            // E.g. id 4 gives (instanceId = '4'), matching the string property set by
            // IndexerTransactionListener.sendJms; untagged SHARED-policy messages are never
            // selected.
            String messageSelector = "(instanceId = '" + instanceId + "')";
            QueueReceiver queueReceiver = null;
            try {
              queueReceiver = queueSession.createReceiver(requestQueue, messageSelector);
              try {
                // The connection must be started before receiveNoWait can deliver anything; a null
                // result ends the drain.
                queueConnection.start();
                // drain all pending messages addressed to this instance
                Message message;
                do {
                  message = queueReceiver.receiveNoWait();
                  // In CLIENT_ACKNOWLEDGE mode an unacknowledged message would be redelivered, so
                  // each one is acknowledged to remove it for good.
                  if (message != null)
                    message.acknowledge();
                } while (message != null);
              } finally {
                queueConnection.stop();
              } 
            } finally {
              // Receiver, session and connection are closed innermost first, each only if it was
              // created.
              if (queueReceiver != null)
                queueReceiver.close();
            } 
          } finally {
            if (queueSession != null)
              queueSession.close();
          } 
        } finally {
          if (queueConnection != null)
            queueConnection.close();
        } 
      } catch (Exception e) {}
    }
  }

  /**
   * The service user becomes the security principal when present; otherwise the context is created
   * without one. Looking up the empty name returns the root, against which the registry path is
   * resolved.
   */
  private static IPcdContext getPcdRootContext() throws NamingException {
    Hashtable<Object, Object> pcdEnv = new Hashtable<Object, Object>(2);
    Object serviceUser = Pcd.getInstance().getServiceUser();
    if (serviceUser != null)
      pcdEnv.put("java.naming.security.principal", serviceUser); 
    pcdEnv.put("java.naming.factory.initial", "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
    InitialContext initialContext = new InitialContext(pcdEnv);
    return (IPcdContext) initialContext.lookup("");
  }
}
