package com.sap.tc.pcd.proxies.clusternotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sap.engine.boot.ApplicationServer;
import com.sap.engine.frame.ApplicationServiceContext;
import com.sap.engine.frame.ApplicationServiceFrame;
import com.sap.tc.pcd.proxies.SynchronousNotificationCommunication;
import com.sap.tc.pcd.srv.PcdServer;
import com.torberel.portal.pcd.trace.Trace;
import com.torberel.portal.prt.service.notification.TopicDataContainer;
import com.torberel.portal.prt.util.http.MultiPartParser;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.SoftCachesAdministration;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.Test;

public class NotificationMessengerTest {

  /** The PCD does not run on while other test classes run. */
  @AfterClass
  public static void stopPcd() {
    PcdServer.stop();
  }

  /** The service a second server node of the process runs: it only keeps its context. */
  public static class SecondNode implements ApplicationServiceFrame {
    static ApplicationServiceContext context;

    public void start(ApplicationServiceContext serviceContext) {
      context = serviceContext;
    }

    public void stop() {
      context = null;
    }
  }

  /** An invalidation sent by another node as a cluster message removes the entry on the PCD's node. */
  @Test
  public void invalidationFromAnotherNodeEmptiesTheCacheEntry() throws Exception {
    PcdServer.get();
    ISoftCache cache = SoftCachesAdministration.getInstance().getNewSoftCachesInstance("pcdsrv.clustertest").getCache("objects", true);
    cache.put("key", "value");
    cache.put("other", "kept");

    invalidateFromSecondNode("pcdsrv.clustertest", "key");
    assertNull(cache.get("key"));
    assertEquals("kept", cache.get("other"));
  }

  /** A key holding the message's separator character reaches the other node whole. */
  @Test
  public void invalidationOfAKeyWithABarRemovesThatKey() throws Exception {
    PcdServer.get();
    ISoftCache cache = SoftCachesAdministration.getInstance().getNewSoftCachesInstance("pcdsrv.bartest").getCache("objects", true);
    cache.put("page|1", "value");

    invalidateFromSecondNode("pcdsrv.bartest", "page|1");
    assertNull(cache.get("page|1"));
  }

  /** A message sent without a listener id reaches every listener, the PCD's cache listener among them. */
  @Test
  public void messageForAllListenersReachesTheCacheListener() throws Exception {
    PcdServer.get();
    ISoftCache cache = SoftCachesAdministration.getInstance().getNewSoftCachesInstance("pcdsrv.broadcasttest").getCache("objects", true);
    cache.put("key", "value");

    ApplicationServer second = startSecondNode();
    try {
      NotificationMessenger messenger = new NotificationMessenger(SecondNode.context);
      messenger.sendMessage("pcdsrv.broadcasttest|objects|key|0|com.sap.portal.softcache.ENCODED_EMPTY_STRING", null);
      messenger.destroy();
    } finally {
      second.stop();
    }
    assertNull(cache.get("key"));
  }

  /** A topic value outside Latin-1 reads back whole from the container's bytes, Latin-1 text and a literal backslash-u as before. */
  @Test
  public void topicValueOutsideLatin1ReadsBackWhole() throws Exception {
    Method install = Class.forName("com.torberel.portal.prt.core.CoreStringBufferPool").getDeclaredMethod("install");
    install.setAccessible(true);
    install.invoke(null); // the buffer pools, as the portal core sets them up at its start
    TopicDataContainer container = new TopicDataContainer("cache");
    container.addTopicData("node", "\u00dcbersicht \u4e2d\u6587 C:\\u0041");
    Properties hash = (Properties) new MultiPartParser(new ByteArrayInputStream(container.toByteArray()), TopicDataContainer.BOUNDARY)
        .getParameterParts().get("hash");
    assertEquals("{string=\u00dcbersicht \u4e2d\u6587 C:\\u0041}", hash.get("node"));
  }

  /** A second node sends the invalidation of the key in the cache "objects" of the instance, as the PCD does. */
  private static void invalidateFromSecondNode(String instance, String key) throws Exception {
    ApplicationServer second = startSecondNode();
    try {
      NotificationMessenger messenger = new NotificationMessenger(SecondNode.context);
      new SynchronousNotificationCommunication(messenger, SoftCachesAdministration.getInstance(), Trace.getInstance())
          .createNotification(0, instance, "objects", key, null);
      messenger.destroy();
    } finally {
      second.stop();
    }
  }

  /** A second cluster node (id 2) in this process, whose service is SecondNode. */
  private static ApplicationServer startSecondNode() throws Exception {
    Properties settings = ApplicationServer.loadSettings("pcdsrv/pcd-server-test.properties");
    settings.setProperty("server.node.id", "2");
    settings.setProperty("server.node.name", "server1");
    settings.setProperty("server.service.name", "pcdsrv.secondnode");
    settings.setProperty("server.service.class", SecondNode.class.getName());
    ApplicationServer second = new ApplicationServer(settings);
    second.start();
    return second;
  }
}
