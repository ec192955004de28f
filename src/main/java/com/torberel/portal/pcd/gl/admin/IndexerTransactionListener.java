/*
 * Turns the changes of a finished PCD transaction into indexing requests on a JMS queue.
 * addingParameterToTransaction stores the crawler object names for the current thread. When
 * indexed search is active and the status is 3, afterCompletion collects URLs with a crawl type
 * from the tree-1 notification entries and prunes redundant ones with filterUnneededUrls. It then
 * sends the resulting map once untagged under the SHARED policy, or otherwise once per id from
 * Administration.getIndexingInstanceIds. The queue connection is opened per completion and closed
 * in finally, and the method is synchronized because that connection lives in instance fields.
 */
package com.torberel.portal.pcd.gl.admin;

import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.NotifKey;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.AbstractTransactionListener;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;

public class IndexerTransactionListener extends AbstractTransactionListener {
  private static final String PROVIDER = "pcd:";

  /**
   * Crawl types are ordered: the higher byte wins when one URL gets several changes, and type 2
   * also covers all descendant URLs during filtering.
   */
  private static final Byte SINGLE_OBJECT_CRAWL = Byte.valueOf((byte) 1);

  private static final Byte FULL_OBJECT_CRAWL = Byte.valueOf((byte) 2);

  private static final String INDEX_POLICY_SHARED = "SHARED";

  private static final String INSTANCE_ID_JMS_ATTRIBUTE = "instanceId";

  private static final String FACTORY_JNDI = "jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory";

  private static final String REQUEST_QUEUE_JNDI = "jmsqueues/default/PcmIndexingChangeListenerQueue";

  private QueueConnection queueConnection = null;

  private Queue requestQueue;

  /**
   * Per-thread, so transactions completing on different threads keep their own crawler object
   * names; it is set before completion and removed at its end.
   */
  private ThreadLocal<Collection<Name>> params;

  public IndexerTransactionListener() {
    this.params = new ThreadLocal<Collection<Name>>();
  }

  /**
   * Only the crawler objects key is recorded; its value is cast unchecked to a Collection of Name.
   */
  public void addingParameterToTransaction(TransactionHandle transactionHandle, String key, Object newValue, Object oldValue) {
    if ("com.sap.portal.pcd.indexing.crawlerObjects".equals(key))
      this.params.set((Collection<Name>) newValue);
  }

  /**
   * The thread-local parameter is removed for every status, even when nothing is sent, so it does
   * not carry over to a later transaction on the same thread; send failures are traced, not
   * rethrown.
   */
  public synchronized void afterCompletion(TransactionHandle transactionHandle, int status) {
    if (GlConfiguration.getInstance().getIndexedSearchActive() && 3 == status)
      try {
        Map<String, Byte> changeMap = new HashMap<String, Byte>();
        Map<NotifKey, NotifItems> notificationRegistry = transactionHandle.getNotificationRegistry();
        Set<NotifKey> keySet = notificationRegistry.keySet();
        for (NotifKey key : keySet) {
          if (key.getTreeId() == 1)
            fillMessageMap(changeMap, notificationRegistry, key);
        }
        if (!changeMap.isEmpty()) {
          HashMap<String, Byte> urlsMap = filterUnneededUrls(changeMap);
          if (urlsMap != null && !urlsMap.isEmpty()) {
            initJms();
            String indexPolicy = Administration.getInstance().getIndexPolicy();
            // Under SHARED, one message without instanceId is sent; otherwise each indexing
            // instance gets its own copy tagged with its id.
            if ("SHARED".equals(indexPolicy)) {
              sendJms(urlsMap, "");
            } else {
              // If the id lookup hits a NamingException it returns an empty array, and nothing is
              // sent.
              Integer[] instanceIds = Administration.getInstance().getIndexingInstanceIds();
              for (int i = 0; i < instanceIds.length; i++) {
                Integer instanceId = instanceIds[i];
                sendJms(urlsMap, instanceId.toString());
              }
            }
          }
        }
      } catch (Exception e) {
        PlFactory.getInstance().getTrace().message(1, PlFactory.getInstance().getTraceLocationWrite(), "[TransactionHandle.afterCompletion] sending indexing information of PCD changes has failed", e);
      } finally {
        shutdownJms();
      }
    this.params.remove();
  }

  /**
   * Reuses an open connection; on failure both fields are reset and the exception is rethrown, so
   * a later call starts over.
   */
  private void initJms() throws JMSException, NamingException {
    if (this.queueConnection == null)
      try {
        initQueue();
      } catch (JMSException jmsE) {
        this.queueConnection = null;
        this.requestQueue = null;
        throw jmsE;
      } catch (NamingException ne) {
        this.queueConnection = null;
        this.requestQueue = null;
        throw ne;
      }
  }

  /**
   * The fields are cleared in finally whether or not close succeeded, so the next initJms always
   * opens a fresh connection.
   */
  public void shutdownJms() {
    try {
      if (this.queueConnection != null)
        this.queueConnection.close();
    } catch (Exception e) {
      this.queueConnection = null;
      this.requestQueue = null;
      PlFactory.getInstance().getTrace().message(1, PlFactory.getInstance().getTraceLocationWrite(), "[TransactionHandle.afterCompletion] Creating a JMS QueueConnection has failed", e);
    } finally {
      this.queueConnection = null;
      this.requestQueue = null;
    }
  }

  /**
   * Child add/remove, undangle and rename entries produce no URL; OBJECT_CHANGED maps to a
   * single-object crawl and every other operation to a full crawl. E.g. unit a/b with internal
   * name c gives pcd:a/b/c; if that URL is already stored as 2, a later 1 is ignored, while a
   * stored 1 is replaced by 2.
   */
  private static void fillMessageMap(Map<String, Byte> changeMap, Map<NotifKey, NotifItems> notificationRegistry, NotifKey key){
    PcdName unitName = key.getUnitName();
    Byte crawlType;
    NotifItems items = notificationRegistry.get(key);
    for (NotifItem notifItem : items.getEntries()) {
      XfsOperation op = notifItem.getOp();
      if (op != XfsOperation.CHILD_ADDED && op != XfsOperation.CHILD_REMOVED && op != XfsOperation.UNDANGLE_DELTALINK && op != XfsOperation.OBJECT_RENAMED) {
        
        if (op == XfsOperation.OBJECT_CHANGED) {
          crawlType = SINGLE_OBJECT_CRAWL;
        } else {
          crawlType = FULL_OBJECT_CRAWL;
        } 
        StringBuilder urlSb = new StringBuilder(256);
        urlSb.append("pcd:").append(unitName.toString());
        PcdName unitInternal = notifItem.getUnitInternalName();
        if (unitInternal != null && unitInternal.size() > 0)
          urlSb.append('/').append(unitInternal.toString()); 
        String url = urlSb.toString();
        // keep the stronger crawl type if the url is already registered
        if (changeMap.containsKey(url) && changeMap.get(url).byteValue() >= crawlType.byteValue())
          continue;
        changeMap.put(url, crawlType);
      } 
    } 
  }

  /**
   * Opens a session per message and sets the instanceId property only for a non-empty id, which is
   * what the selector in Administration.MessageConsumer matches when draining.
   */
  private void sendJms(HashMap<String, Byte> urlsMap, String instanceId) throws JMSException {
    QueueSession session = this.queueConnection.createQueueSession(false, Session.CLIENT_ACKNOWLEDGE);
    QueueSender sender = session.createSender(this.requestQueue);
    ObjectMessage msg = session.createObjectMessage();
    if (!"".equals(instanceId))
      msg.setStringProperty(INSTANCE_ID_JMS_ATTRIBUTE, instanceId); 
    msg.setObject(urlsMap);
    sender.send(msg);
    session.close();
  }

  /**
   * Keeps only URLs not lying under a full-crawl URL, then drops those named in the thread's
   * crawler parameters. Example: {pcd:a=2, pcd:a/b=1, pcd:c=1} sorts to [pcd:a, pcd:a/b, pcd:c];
   * pcd:a/b is removed and the scan stops at pcd:c, giving {pcd:a=2, pcd:c=1}.
   */
  private HashMap<String, Byte> filterUnneededUrls(Map<String, Byte> changeMap)
      throws InvalidNameException {
    Set<String> urlsSet = changeMap.keySet();
    ArrayList<String> urlsList = new ArrayList<String>(urlsSet);
    // Sorting places every string that starts with a key right after that key, so its descendants
    // form one contiguous run; removals from this list persist across keys.
    Collections.sort(urlsList);
    // drop urls already covered by a full crawl of a parent url
    Iterator<Map.Entry<String, Byte>> iterator = changeMap.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Byte> entry = iterator.next();
      if (entry.getValue().byteValue() == FULL_OBJECT_CRAWL.byteValue()) {
        boolean hasReachedOwnUrl = false;
        Iterator<String> urlsIterator = urlsList.iterator();
        while (urlsIterator.hasNext()) {
          String url = urlsIterator.next();
          String key = entry.getKey();
          int comparison = key.compareTo(url);
          if (comparison == 0) {
            hasReachedOwnUrl = true;
            continue;
          } 
          // Only URLs under "key/" are children, so "pcd:ab" is not treated as being under
          // "pcd:a".
          if (hasReachedOwnUrl && url.startsWith(key + "/")) {
            urlsIterator.remove();
            continue;
          } 
          // Past the key, the first string lacking the key prefix ends that run in sorted order,
          // so no descendant can follow.
          if (hasReachedOwnUrl && !url.startsWith(key))
            break; 
        } 
      } 
    } 
    HashMap<String, Byte> result = new HashMap<String, Byte>();
    Iterator<String> iterator1 = urlsList.iterator();
    while (iterator1.hasNext()) {
      String currUrl = iterator1.next();
      result.put(currUrl, changeMap.get(currUrl));
    }
    // Matching compares a CompositeName parsed from each URL string against the stored names by
    // equality, so only exact names are removed.
    Collection<Name> paramCollection = this.params.get();
    if (paramCollection != null) {
      Set<String> keySet = result.keySet();
      Iterator<String> iterator2 = keySet.iterator();
      while (iterator2.hasNext()) {
        String urlString = iterator2.next();
        if (paramCollection.contains(new CompositeName(urlString)))
          iterator2.remove();
      }
    }
    return result;
  }

  /**
   * Looks up the connection factory and queue by their JNDI names; the connection is not started,
   * since sending does not require it.
   */
  private void initQueue() throws JMSException, NamingException {
    Properties properties = new Properties();
    properties.put("java.naming.factory.initial", "com.sap.engine.services.jndi.InitialContextFactoryImpl");
    Context ctx = new InitialContext(properties);
    QueueConnectionFactory factory = (QueueConnectionFactory) ctx.lookup("jmsfactory/default/PcmIndexingChangeListenerQueueConnectionFactory");
    this.requestQueue = (Queue) ctx.lookup("jmsqueues/default/PcmIndexingChangeListenerQueue");
    this.queueConnection = factory.createQueueConnection();
  }
}
