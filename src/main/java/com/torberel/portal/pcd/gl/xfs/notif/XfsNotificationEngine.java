/*
 * Collects cache-change notifications per registering thread and sends them to cross-server caches
 * and, for tree id 1, to event listeners. A thread calls registerAll to merge NotifItems keyed by
 * NotifKey into its own ObjectRegistry, then publishChanges to send them at once. A daemon thread
 * started by init also sends, every heartbeat, the entries of all registries that are older than a
 * configured minimum age, and it waits on the engine monitor while all registries are empty until
 * registerAll wakes it. init must run before any other call, because it creates the thread map and
 * reads the trace. The engine monitor guards the thread map, and each registry's monitor guards
 * its entries and inbox.
 */
package com.torberel.portal.pcd.gl.xfs.notif;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.event.EventDispatcher;
import com.torberel.portal.pcd.gl.xfs.IXfs;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.EventSummary;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.ISoftCache;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.naming.NamingException;

/**
 * Runnable singleton whose run method is the body of the auto-notification thread.
 */
public class XfsNotificationEngine implements Runnable {

    /*
     * For every thread that interacts with the engine there is an entry in the
     * 'threadRegistry' keyed by current thread id. information that is to be
     * delivered to some listener by XFS (notifications XFS-internal activities
     * like cache removal) is kept in these registry entries.
     */
    private HashMap threadRegistry;

    /**
     * Trace used for all messages; it is read in init and cleared by shutdown.
     */
    private ITrace trace;

    /**
     * Trace location for engine control-flow messages.
     */
    private ILocation engineLocation;

    /**
     * Trace location for messages about what is actually sent.
     */
    private ILocation xfsNotifLocation;

    /* our only thread to take care of automatic notifications */
    private Thread xfsNotificationThread;

    /**
     * Per-thread map from NotifKey to NotifItems that keeps insertion order, so objects are
     * notified in registration order. The inbox collects registrations made while isUsed is true,
     * so the map is not changed while publishChanges iterates it.
     */
    private class ObjectRegistry extends LinkedHashMap {
        private static final long serialVersionUID = 1L;

        private Map inbox;

        /**
         * True only while publishChanges is sending this registry's entries.
         */
        private boolean isUsed = false;
        
        public synchronized void setUsed(boolean value) {
            isUsed = value;
        }
        
        public synchronized boolean isUsed() {
            return isUsed;
        }
        
        /**
         * Creates the inbox on first use; it goes back to null after transferInbox.
         */
        public synchronized Map getInbox() {
            if (inbox == null)
                inbox = new LinkedHashMap();
            
            return inbox;
        }
        
        /**
         * @return true if inbox was used, otherwise false
         */
        public synchronized boolean transferInbox() {
            // putAll replaces any entry with the same key instead of merging it. publishChanges
            // calls this right after clear(), so no such entry exists at that point.
            if (inbox == null)
                return false;
        
            putAll(inbox);
            inbox = null;
            return true;
        }
    }
                
    /**
     * Returns the eagerly created instance; init must be called on it before it is used.
     */
    public static final XfsNotificationEngine getInstance() {
        return INSTANCE;
    }

    /* single instance of this class */
    private static final XfsNotificationEngine INSTANCE = new XfsNotificationEngine();

    /* singleton */
    private XfsNotificationEngine() {
    }

    /**
     * Order matters here: the map and trace must exist before start(), because the new thread uses
     * them.
     */
    public void init() {
        threadRegistry = new HashMap();

        trace = Pcd.getInstance().getTrace();
        engineLocation = XfsConfiguration.getInstance().getNotifEngineLocation();
        xfsNotifLocation = XfsConfiguration.getInstance().getXfsNotifLocation();
        start();
    }

    /**
     * A daemon thread, so it does not keep the JVM alive.
     */
    private void start() {
        xfsNotificationThread = new Thread(this);
        xfsNotificationThread.setDaemon(true);
        xfsNotificationThread.setName("com.sap.pcd.gl.xfs.LocalNotificationThread");
        xfsNotificationThread.start();
    }

    /**
     * Stops the thread first, so it is no longer looping over these fields when they are set to
     * null.
     */
    public void shutdown() {
        stopNotificationThread();
        engineLocation = null;
        threadRegistry = null;
        trace = null;
        xfsNotificationThread = null;
        xfsNotifLocation = null;
    }

    /**
     * Sets the flag, then interrupts to cut a sleep or wait short. It then polls shutdown up to
     * three times, one heartbeat apart. With a 1000 ms heartbeat, the caller waits at most about 3
     * s.
     */
    public void stopNotificationThread() {
        int sleepTime = XfsConfiguration.getInstance().getNotificationHeartBeat();
        int triesLeft = 3;
        stopped = true;
        xfsNotificationThread.interrupt();

        while (!shutdown && triesLeft > 0) {
            try {
                Thread.sleep(sleepTime);
            }
            catch (InterruptedException e) {
            }
            triesLeft--;
        }
    }

    /**
     * Set by stopNotificationThread; checked by the loop and between single sends in
     * updateAllCachedObjects.
     */
    private boolean stopped = false;

    /**
     * Set only when the run loop ends by finding stopped true at its top.
     */
    private boolean shutdown = false;

    public void run() {
        int heartBeat;
        int minimumAge;

        XfsConfiguration config = XfsConfiguration.getInstance();

        try {
            // Initial delay before the first cycle; an interrupt just ends it early.
            Thread.sleep(config.getNotificationLatency());
        }
        catch (InterruptedException e) {
        }

        while (!stopped) {
            // Configuration is read again each cycle, so changed heartbeat or age values take
            // effect without a restart.
            heartBeat = config.getNotificationHeartBeat();
            minimumAge = config.getNotificationMinimumAge();
            ILocation loc = engineLocation;

            trace.message(3, loc,
                "[XfsNotificationEngine] Notification thread pauses briefly ...");
            try {
                Thread.sleep(heartBeat);
            }
            catch (InterruptedException e) {
                // An interrupt without stopped set just starts the cycle early.
                if (stopped) {
                    trace.message(3, loc,
                        "[XfsNotificationEngine] Notification thread is stopped.");
                    return;
                }
            }

            trace.message(3, loc,
                "[XfsNotificationEngine] Notification thread awakes ...");

            try {
                // Throwable is caught so that one failed cycle does not end the notification
                // thread.
                updateAllCachedObjects(minimumAge);
            }
            catch (Throwable e) {
                trace.severe(loc, "[XfsNotificationEngine] Exception occured!", e);
            }

            // The check and the wait hold the same monitor that registerAll takes to notify. A
            // registration that lands after isEmpty therefore cannot send its notify before the
            // wait begins.
            synchronized (this) {
                if (isEmpty()) {
                    trace.message(3, loc,
                        "[XfsNotificationEngine] Notification thread waits for registrations ...");
                    try {
                        this.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }
        }
        shutdown = true;

    }

    /**
     * Counts only map entries; items waiting in an inbox do not keep the thread awake.
     */
    private synchronized boolean isEmpty() {
        Iterator threadIterator = threadRegistry.values().iterator();
        while (threadIterator.hasNext()) {
            ObjectRegistry objReg = (ObjectRegistry)threadIterator.next();
            if (!objReg.isEmpty())
                return false;
        }

        return true;
    }

    private String getThreadId() {
        // The registry key is the current Thread's hashCode as a decimal string.
        return Thread.currentThread().hashCode() + "";
    }

    /**
     * Registers the given notification items at the registry of the current
     * thread. If that registry is currently being published, the items are
     * kept in its inbox instead.<br>
     * <br>
     * key: NotifKey of the object<br>
     * value: NotifItems describing the modifications to be notified<br>
     * 
     * @param notifRegistry
     */
    public void registerAll(Map notifRegistry) {
        Iterator itemIterator;
        ILocation loc;
        Object key;
        Object items;
        Map inbox;
        Object existingItems;

        // Location is fetched from configuration on each call rather than taken from the cached
        // field.
        loc = XfsConfiguration.getInstance().getNotifEngineLocation();
        ObjectRegistry objectRegistry = getObjectRegistry();

        itemIterator = notifRegistry.keySet().iterator();
        // The registry lock keeps updateAllCachedObjects from taking entries out while they are
        // being merged.
        synchronized (objectRegistry)
        {
            while (itemIterator.hasNext()) {
                key = itemIterator.next();
                items = notifRegistry.get(key);
                // isUsed is true only while this same thread is inside publishChanges, for example
                // when a listener registers again. The items then go to the inbox and are sent by
                // the publishChanges loop.
                if (objectRegistry.isUsed()) {
                    inbox = objectRegistry.getInbox();
                    // The first NotifItems object for a key is stored by reference. Later ones are
                    // merged into it with addAll, so the caller's object can grow after the call.
                    if (!inbox.containsKey(key))
                        inbox.put(key, items);
                    else {
                        existingItems = inbox.get(key);
                        ((NotifItems) (existingItems)).addAll((NotifItems) items);
                    }
                    if (trace.levelIsActive(4, loc)) {
                        trace.message(4, loc,
                            "[XfsNotificationEngine.registerObjectForNotification] Had to use inbox for object [" + ((NotifKey) key).getTreeId(),
                            "]", ((NotifKey) key).getUnitName());
                    }
                }
                else {
                    if (!objectRegistry.containsKey(key))
                        objectRegistry.put(key, items);
                    else {
                        existingItems = objectRegistry.get(key);
                        ((NotifItems) (existingItems)).addAll((NotifItems) items);
                    }
                }
            }
        }

        // Wakes the notification thread if it is waiting for registrations.
        synchronized (this) {
            notify();
        }

    }

    /**
     * Only the owning thread uses its id, but the map itself is shared. The engine monitor guards
     * it against puts from other threads and against the clone in updateAllCachedObjects.
     */
    private ObjectRegistry getObjectRegistry() {
        ObjectRegistry objectRegistry;

        String threadId = getThreadId();
        
        // look if we already have a registry for the current thread,
        //   otherwise create a new one
        synchronized(this) {
            objectRegistry = (ObjectRegistry) threadRegistry.get(threadId);
            if (objectRegistry == null) {
                objectRegistry = new ObjectRegistry();
                threadRegistry.put(threadId, objectRegistry);
            }
        }
        
        return objectRegistry;
    }

    /**
     * Sorts op into one of two groups by identity against the constants. Six single-node
     * operations give a NotifItemSingleNode, and six subtree operations give a NotifItemSubtree;
     * any other op throws. For example, OBJECT_RENAMED fails the first test and passes the second,
     * so it becomes a NotifItemSubtree. A null op fails both tests and then fails on
     * op.getDescr().
     */
    public static NotifItem createNotifItem(
        String unitObjectClass,
        PcdName unitInternalName,
        XfsOperation op,
        String objectClass,
        Object additionalInfo,
        String userName,
        String userId,
        IXfs.InitiatingMethod initiatingMethod)
    {

        NotifItem item;

        if (    (op != XfsOperation.CHILDLIST_RESORTED)
             && (op != XfsOperation.CHILD_ADDED)
             && (op != XfsOperation.NODE_ADDED)
             && (op != XfsOperation.NODE_REMOVED)
             && (op != XfsOperation.UNDANGLE_DELTALINK)
             && (op != XfsOperation.OBJECT_CHANGED) ) {
            if (    (op != XfsOperation.DL_TARGET_CHANGED)
                 && (op != XfsOperation.CHILD_REMOVED)
                 && (op != XfsOperation.UNIT_REIMPORTED)
                 && (op != XfsOperation.OBJECT_RENAMED)
                 && (op != XfsOperation.SUBTREE_CHANGED)
                 && (op != XfsOperation.SUBTREE_REMOVED) ) {

                throw new PcdRuntimeException("[XfsNotificationEngine.getNotifItem]"
                                + " Unknown XfsOperation " + op.getDescr() );

            } else {    // subtree operations
                item = new NotifItemSubtree(unitObjectClass, unitInternalName, op,
                                objectClass, additionalInfo, userName, userId,
                                initiatingMethod);
            }
        } else { // single node only operations
            item = new NotifItemSingleNode(unitObjectClass, unitInternalName, op,
                                objectClass, additionalInfo, userName, userId,
                                initiatingMethod);
        }

        return item;
    }

    /**
     * Publishes the changes gathered locally by the current thread. Calls made
     * while publishing is in progress are delayed; their items are picked up
     * from the inbox afterwards.
     */
    public void publishChanges() {
        ILocation loc = engineLocation;

        try {
            String threadId = getThreadId();
            ObjectRegistry objectRegistry;
            
            synchronized(this) {
                objectRegistry = (ObjectRegistry) threadRegistry.get(threadId);
            }

            // With no registry, nothing is sent, but the cache admin is still triggered below.
            if (objectRegistry != null)
                synchronized(objectRegistry) {

                    // synchronized is re-entrant, so a nested call from the same thread gets this
                    // far. It returns here, and the outer call sends whatever was registered
                    // meanwhile.
                    if (objectRegistry.isUsed()) {
                        trace.message(3, loc,
                            "[XfsNotificationEngine.publishChanges] Notification will be delayed due to recursive call of publicChanges().");
                        return;
                    }
    
                        objectRegistry.setUsed(true);

                        try {
                            // Example: the first pass sends A, and a listener registers B into the
                            // inbox. transferInbox moves B into the map and returns true, the
                            // second pass sends B, and the loop ends once the inbox is null.
                            do {
                                trace.message(3, loc,
                                    "[XfsNotificationEngine.publishChanges] Notification triggered.");
                                notify_StandardStrategy(objectRegistry);
                                // If sending throws, clear is skipped and the entries stay in the
                                // map, where the notification thread can pick them up later.
                                objectRegistry.clear();
                            } while (objectRegistry.transferInbox());
                        } finally {
                            // Reset in finally, so an exception does not leave later registrations
                            // going to the inbox.
                            objectRegistry.setUsed(false);
                        }
                }

            // Runs after the registry lock is released; it asks the cache admin to push the
            // created notifications now.
            Pcd.getInstance().getCacheAdmin().triggerNotifyNow();

        } catch (Exception e) {

            trace.severe(loc,
                    "[XfsNotificationEngine.publishChanges] Exception occured: ",
                    e);
        }

    }

    /**
     * Go through all objects registered at current thread
     * 
     * @param objectRegistry
     */
    private void notify_StandardStrategy(ObjectRegistry objectRegistry)
    {
        XfsObject unitRoot;

        // Runs while publishChanges holds the registry lock, so the notification thread cannot
        // take entries during this loop.
        Iterator it = objectRegistry.keySet().iterator();
        while (it.hasNext()) {
            NotifKey key = (NotifKey) it.next();
            try {
                // unitRoot is used only to describe the object in the failure message; if the
                // lookup fails, the key is used instead.
                unitRoot = XfsFactory.getInstance().getXfsObjectCached(key.getUnitName(), key.getTreeId());
            } catch (Exception e) {
                unitRoot = null;
            }
            try {
                NotifItems notifItems = (NotifItems) objectRegistry.get(key);
                sendNotifications(notifItems, key
                        .getUnitName().pclone(), key.getTreeId());
            } catch (RuntimeException e) {
                trace.message(
                        1,
                        engineLocation,
                        "[XfsNotificationEngine.notify_StandardStrategy] sendNotifications failed for object ["
                                + (unitRoot != null
                                        ? unitRoot.getTreeId() + "]" + unitRoot.getName().toString()
                                        : key.getTreeId() + "]" + key.getUnitName()), e);
                // Rethrown, so publishChanges stops at the first failure and the remaining entries
                // stay registered.
                throw e;
            }

        }
    }

    /**
     * Sends the notifications registered by all threads. Locks are only held
     * while selecting the work of a thread, not while sending.<br>
     * <br>
     * @param minimumAge
     * only notify objects that have not been updated in the recent time span.
     */
    private void updateAllCachedObjects(int minimumAge)
    {
        try {
            Iterator threadIds;
            synchronized (this)
            {
                // we will inspect each thread id and handback control to the
                // threads from time to time.
                threadIds = ((HashMap) threadRegistry.clone()).keySet().iterator();
            }
            
            while ( threadIds.hasNext() ) {
                if (stopped)
                    return;

                String threadId = (String) threadIds.next();
                ObjectRegistry objectRegistry = (ObjectRegistry) threadRegistry.get(threadId);
                LinkedHashMap worklist = null;

                // The registry lock is held only while the work list is built, and is released
                // before anything is sent.
                synchronized (objectRegistry) {

                    int size = objectRegistry.size();
                    
                    if (size > 0) {
                        worklist = new LinkedHashMap(size);

                        Iterator keyIterator = objectRegistry.keySet().iterator();
                        while (keyIterator.hasNext())
                        {
                            NotifKey key = (NotifKey) keyIterator.next();
                            if (key != null)
                            {
                                NotifItems items = (NotifItems) objectRegistry.get(key);
                                // Skips objects changed within the last minimumAge ms. Example:
                                // with minimumAge 5000 and now 100000, the cutoff is 95000.
                                // lastModification 97000 is skipped, and 94000 is taken.
                                if (items.getLastModification() > System.currentTimeMillis() - minimumAge) {
                                    trace.message(4, engineLocation,
                                        "[XfsNotificationEngine.updateAllCachedObjects] Auto-Notification for thread ", threadId, ": skips too fresh object ", key.getUnitName());
                                    continue;
                                }
                                // The items are cloned and the entry removed, so the owning thread
                                // starts a new set for that key. A send that later fails is
                                // therefore not retried.
                                worklist.put(key, items.clone());
                                keyIterator.remove();

                            }
                        }
                    }
                }

                if (worklist != null) {
                    
                    Iterator it = worklist.keySet().iterator();
                    while (it.hasNext()) {
                        // Checked between objects, so a stop request does not wait for the whole
                        // work list.
                        if (stopped)
                            return;
    
                        NotifKey key = (NotifKey) it.next();
                        try {
                            NotifItems notifItems = (NotifItems) worklist.get(key);
                            sendNotifications(notifItems, key.getUnitName().pclone(), key.getTreeId());
                            
                            if (trace.levelIsActive(4, engineLocation)) {
                                trace.message(4, engineLocation,
                                    "[XfsNotificationEngine.updateAllCachedObjects] Auto-Notification for thread ", threadId, ", object [", key.getTreeId() + "]", key.getUnitName() );
                            }
                            
                        } catch (Exception e) {
                            // A failure for one object is only traced, and the loop goes on with
                            // the next.
                            trace.message(1, engineLocation,
                                    "[XfsNotificationEngine.updateAllCachedObjects] sendNotifications failed for object [" + key.getTreeId(), "]", key.getUnitName(), e);
                        }
    
                    }
                }
            }

        } catch (Exception e) {

            trace.severe(engineLocation,
                    "[XfsNotificationEngine.updateAllCachedObjects] Exception occured: ",
                    e);
        }

    }

    /**
     * Broadcasts an item removal. This should only be called when an object is
     * deleted
     * 
     * @param nameInNamespace
     */
    public void removeObjectFromCacheClusterWide(String nameInNamespace)
        throws NamingException
    {
        // The last component of the name is removed and kept as the child name, leaving parentName
        // as the name of its parent.
        PcdName parentName = new PcdName(nameInNamespace);

        String atomicName = (String) parentName.remove(parentName.size() - 1);
        // This step is skipped when no tree-1 cache instance for the parent is returned.
        ISoftCache sc = XfsFactory.getInstance().getCacheInstance(1, parentName, false);
        if (sc != null)
            sc.removeAndNotify("", atomicName);

        // The cross-server notification is created whether or not a local cache was found.
        XfsNotificationEngine.getInstance().notifyCrossServer(
            1, parentName, atomicName);

    }

    private void notifyCrossServer(int treeId, PcdName parentName, String atomicChildName) {

        if (trace.levelIsActive(4, xfsNotifLocation)) {
            trace.message(4, xfsNotifLocation,
                    "[XfsNotificationEngine.notifyCrossServer] Triggering cross-server-notification for ["
                            + treeId
                            + "]"
                            + ((parentName != null) ? parentName.toString()
                                    : "") + "/" + atomicChildName);
        }

        // Unlike the lookup in removeObjectFromCacheClusterWide, this call passes true and its
        // result is used without a null check.
        ISoftCache cache = XfsFactory.getInstance().getCacheInstance(treeId,
                parentName, true);
        cache.createNotification(2,
                atomicChildName, "");
    }

    private void notifyUnitHeaderCrossServer(PcdName parentName, String atomicChildName, EventSummary eventSummary) {

        if (trace.levelIsActive(4, xfsNotifLocation)) {
            trace.message(4, xfsNotifLocation,
                    "[XfsNotificationEngine.notifyUnitHeaderCrossServer] Triggering cross-server-notification for [Unit Headers Cache]"
                            + ((parentName != null) ? parentName.toString()
                                    : "") + "/" + atomicChildName);
        }

        ISoftCache cache = XfsFactory.getInstance().getHeadersCacheInstance(parentName, true);
        // The event summary is encoded into the message, whereas notifyCrossServer sends an empty
        // one.
        String applicationMessage = eventSummary.encodeCrossServerMessage();
        cache.createNotification(1, atomicChildName, applicationMessage);
    }

    private void sendNotifications(NotifItems notifItems, PcdName unitName, int treeId) {

        ILocation loc = this.xfsNotifLocation;

        if (trace.levelIsActive(3, loc)) {
            trace.message(3, loc,
                "[XfsNotificationEngine.sendNotifications] Called for object [" + treeId, "]",
                unitName != null ? unitName.toString() : "",
                " with notification items ",
                notifItems);
        }

        // A non-empty name is split into parent and last component. Tree 1 objects that are not
        // plain folders go to the unit headers cache with their event summary; all others go to
        // the tree cache. An empty name notifies with no parent and an empty child.
        if (!unitName.isEmpty()) {
            if ( (treeId == 1) && (!notifItems.isPlainFolder()) ) {
                notifyUnitHeaderCrossServer(unitName.getParentName(), unitName.get(unitName.size() - 1), notifItems.getEventSummary());
            } else {
                notifyCrossServer(treeId, unitName.getParentName(), unitName.get(unitName.size() - 1));
            }
            
        } else {
            notifyCrossServer(treeId, null, "");
        }

        // Only tree 1 changes reach EventDispatcher listeners, one call per item, in the order
        // getEntries returns them.
        if (treeId == 1) {
            EventDispatcher dispatcher = EventDispatcher.getInstance();

            Iterator iter = notifItems.getEntries().iterator();
            while (iter.hasNext()) {
                NotifItem notifItem = (NotifItem) iter.next();
                dispatcher.informListeners(unitName, notifItem);
            }  
            
        }

    }

}
