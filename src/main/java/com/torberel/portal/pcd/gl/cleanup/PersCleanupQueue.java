package com.torberel.portal.pcd.gl.cleanup;

import com.sap.portal.locks.ILock;
import com.sap.portal.locks.ILockManager;
import com.sap.portal.locks.ILockManagerFactory;
import com.sap.portal.locks.LockingException;
import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.IPcdAttributes;
import com.torberel.portal.pcd.gl.PcdAttributeValueType;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Enumeration;

import javax.naming.NameClassPair;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;

/**
 * This class represents the cleanup queue for deleted objects. The queue
 * is implemented as a PCD object context. The objects in the context are
 * entries themselves which are simple objects. They are marked by a
 * special GL factory class id.
 */
public class PersCleanupQueue {

    /**
     * Used as session id of the startup lock, so it is shared by every cluster node and serializes
     * creation and the suspend flag cluster-wide.
     */
    private static final String PERS_CLEANUP_ROOT_ID = "personalizationCleanupRoot";
    /**
     * The user ID used for acessing the personalization cleanup queue.
     */
    private static final String PERS_CLEANUP_USER_ID = "pcd_service";
    private static final String PERS_CLEANUP_APPLICATION_ID = "personalizationCleanupQueue";
    
    public static final String UNIT_PERS_QUEUE_NAME = "com.sap.portal.pcd.gl.PersCleanupQueue";
    public static final String PERS_QUEUE_NAME = "com.sap.portal.pcd.gl.NonUnitPersCleanupQueue";
    
    private static final String PERS_CLEANUP_ID = "com.torberel.portal.pcd.gl.cleanup";
    
    /**
     * Each entry stores one unit name and a multi-valued list of internal names inside that unit.
     */
    protected static final String UNIT_NAME_ATTRIBUTE_ID = "com.torberel.portal.pcd.gl.UnitName";
    protected static final String INTERNAL_NAME_ATTRIBUTE_ID = "com.torberel.portal.pcd.gl.UnitInternalName";
    
    /**
     * Escape character used when encoding the unit's short name into an entry name; add and remove
     * must both use it so that their names match.
     */
    private static final char ESCAPE_CHAR = '~';
    
    private static final String THREAD_SUSPEND_FLAG = "com.sap.portal.pcd.gl.CleanupSuspended";

    protected ITrace cleanupTrace;
    protected ILocation cleanupTraceLocation;

    protected String cleanupQueueName = null;

    protected IBasicContext userRoot = null;

    protected String clusterNodeId;

    protected PersCleanupQueue() {
    	
    }
    
    /**
     * Constructs a new (or opens an existing) personalization cleanup queue
     * for processing.
     * @param trace the trace object to issue trace calls to.
     * @param traceLocation the trace location for trace calls.
     * @param clusterNodeId the cluster node id of the running instance.
     * @throws NamingException if the queue is not accessible.
     */
    public PersCleanupQueue(ITrace trace, ILocation traceLocation, String clusterNodeId) throws NamingException {
        
        this.cleanupTrace = trace;
        this.cleanupTraceLocation = traceLocation;
        this.clusterNodeId = clusterNodeId;
        // The base queue always uses the non-unit queue name; subclasses set another name before
        // any lookup.
        cleanupQueueName = PERS_QUEUE_NAME;
        
        userRoot = null;
        try {
            userRoot = BasicFactory.getInstance().getUserRoot();
        } catch (NamingException e) {
            throw e;
        }
        try {
            // A null transaction handle is passed, so this existence check is not part of any
            // transaction.
            userRoot.lookup(null, cleanupQueueName);
            cleanupTrace.message(4, cleanupTraceLocation, "[PersCleanupQueue] Queue "+cleanupQueueName+" was found...");
        } catch (NamingException ne) {
            cleanupTrace.message(3, cleanupTraceLocation, "[PersCleanupQueue] Queue "+cleanupQueueName+" was not found... Try to create it...");
            // create it now
            createCleanupQueue();
        }
    }
    
    private void createCleanupQueue() throws NamingException {
        ILock startupLock = null;
    	TransactionHandleWrapper handleWrapper = null;
        try {
        	// make sure only one thread tries to create the cleanup queue context...
            if (lockingAvailable())
            	startupLock = getStartupLock();
        	// create the sub context in the user-root context
            handleWrapper =TransactionHandleFactory.getInstance().requireTransactionHandle(GlConfiguration.getInstance().getSystemUserName());
        	// The queue context is created under the system user and committed at once,
        	// independently of the caller.
        	userRoot.createBasicSubcontext(handleWrapper.getHandle(), cleanupQueueName, new PlAttributes(), "com.sap.portal.pcd.gl.GlContext", 0);
        	handleWrapper.commit();
        	cleanupTrace.message(3, cleanupTraceLocation, "[PersCleanupQueue] Queue "+cleanupQueueName+"was created successfully...");
        } catch (LockingException ex) {
        	// if the lock failed, another cluster node is already creating the cleanup queue...
        	cleanupTrace.message(1, cleanupTraceLocation, "[PersCleanupThread] Initialization of cleanup thread: failed to lock. ", ex);
        	// A lock conflict returns without creating the queue, so the constructor finishes even
        	// if the queue is still missing.
        	return;
        } catch (NamingException e) {
        	cleanupTrace.message(1, cleanupTraceLocation, "[PersCleanupQueue] Queue "+cleanupQueueName+"was not created!", e);
        	if (handleWrapper != null) handleWrapper.rollback();
        	throw e; 
        } finally {
        	if (handleWrapper != null) handleWrapper.leave();
        	// The lock is released only when locking is available; a null lock is traced, not
        	// released.
        	if (lockingAvailable())
        		releaseStartupLock(startupLock);
		}
    }
    
    public ILock getLock() throws LockingException {
        if (lockingAvailable()) {
            ILockManager lockManager = 
            	Pcd.getInstance().getLockManagerFactory().getLockManager(PERS_CLEANUP_ID);
            try {
	            // The lock session is this cluster node's id, so each node holds the cleanup lock
	            // under its own identity.
	            return lockManager.create(PERS_CLEANUP_APPLICATION_ID, PERS_CLEANUP_USER_ID, clusterNodeId, "Personalization cleanup lock");
            } catch (LockingException ex) {
                ILock existingLock = lockManager.get(PERS_CLEANUP_APPLICATION_ID);
                // A lock already held under this node's id is reused, for example after a restart;
                // a lock held by another node is rethrown.
                if (existingLock != null && existingLock.getSessionId().equals(clusterNodeId)) {
					cleanupTrace.message(3, cleanupTraceLocation, "[PersCleanupThread] Found existing lock for node id ", clusterNodeId);
                    return existingLock;
                }
				throw ex;
            }
        } else {
            throw new LockingException("Lock service not available.");
        }
    }

    public ILock getStartupLock() throws LockingException {
        if (lockingAvailable()) {
            ILockManager lockManager = 
            	Pcd.getInstance().getLockManagerFactory().getLockManager(PERS_CLEANUP_ID);
            // No reuse of an existing lock here: a second caller fails with LockingException until
            // the holder releases it.
            return lockManager.create(PERS_CLEANUP_APPLICATION_ID, PERS_CLEANUP_USER_ID, PERS_CLEANUP_ROOT_ID, "Personalization cleanup lock");
        } else {
            throw new LockingException("Lock service not available.");
        }
    }

    public void refreshLock(ILock lock) {
        lock.refresh(PERS_CLEANUP_USER_ID, clusterNodeId);
    }

    public void releaseLock(ILock lock) {
        lock.release(PERS_CLEANUP_USER_ID, clusterNodeId);
    }
    
    public void releaseStartupLock(ILock lock) {
	    if (lock != null) {
            lock.release(PERS_CLEANUP_USER_ID, PERS_CLEANUP_ROOT_ID);
        } else {
            cleanupTrace.message(2, cleanupTraceLocation, "[PersCleanupQueue.releaseStartupLock()]Startup lock does not exist.");
        }
    }

    public static boolean lockingAvailable() {
        if (Pcd.getInstance().getLockManagerFactory() != null) {
            return Pcd.getInstance().getLockManagerFactory().getLockManager(PERS_CLEANUP_ID) != null;
        } else {
            return false;
        }
    }
    
    public static long getLockLifespan() {
        
        ILockManagerFactory lockManagerFactory = 
        	Pcd.getInstance().getLockManagerFactory();
        if (lockManagerFactory != null) {
            ILockManager lockManager = lockManagerFactory.getLockManager(PERS_CLEANUP_ID);
            // getLockManager is not null-checked here, unlike in lockingAvailable; if no manager
            // is registered, this throws NullPointerException.
            return lockManager.getConfiguredLockLifespan();
        } else {
            // 0 is returned when no lock manager factory exists.
            return 0;
        }
    }

    /**
     * Returns an enumeration of the attributes of all entries in the queue.
     * @return an enumeration of <code>Attributes</code> objects, one per queue entry.
     */
    public Enumeration getQueue(TransactionHandle transactionHandle) throws NamingException {
        
        // The listing is taken once at creation; entries added later may not appear in this
        // enumeration.
        return new QueueEnumeration(getQueueStateContext(transactionHandle).list(transactionHandle));
        
    }

    /**
     * Enumeration adapter that converts <code>NameClassPair</code> return objects of a context.list()
     * method into the <code>Attributes</code> of the corresponding queue entries.
     */
    class QueueEnumeration implements Enumeration {
        
        private Enumeration myEnum;
        
        QueueEnumeration(Enumeration listResult) {
            myEnum = listResult;
        }
        
        public boolean hasMoreElements() {
            return myEnum.hasMoreElements();
        }

        public Object nextElement() {
            NameClassPair ncp = (NameClassPair)myEnum.nextElement();
            // lookup the attributes of the object
            IBasicObject queueEntry;
            String hashedName = ncp.getName();
            try {
                // A fresh lookup runs outside any transaction for each element.
                queueEntry = getQueueStateContext(null).lookup(null, hashedName);
                return queueEntry.getAttributes(null, true);
            } catch (NamingException e) {
                // An entry that vanished between list and lookup yields null, which the engine
                // would then fail on.
                return null;
            }
        }
    }
        
    public void shutdown() {
        
        cleanupTrace = null;
    }

    /**
     * Sets the persistent cleanup queue processing suspend flag.
     * @param suspend <code>true</code> if the cluster node should stop processing
     * the cleanup queue, <code>false</code> to enable queue processing.
     */
    public synchronized void setSuspendFlag(boolean suspend) throws NamingException, LockingException {
        
        // lock the threads exclusively using a persistent lock
        ILock startupLock = null;
    	TransactionHandleWrapper handleWrapper = null;
        try {
        	// make sure only one thread modifies the cleanup queue context...
            if (lockingAvailable())
            	startupLock = getStartupLock();
        
            handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(GlConfiguration.getInstance().getSystemUserName());
            // Replaces the whole flag value; it is stored on the queue context itself, not on an
            // entry.
            IPcdAttribute suspendFlag = PlFactory.getInstance().getAttributeFactory().createPlAttribute(THREAD_SUSPEND_FLAG, PcdAttributeValueType.BOOLEAN, true, suspend?Boolean.TRUE:Boolean.FALSE);
            ModificationItem[] mods = {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, suspendFlag)
            };

            getQueueStateContext(handleWrapper.getHandle()).modifyAttributes(handleWrapper.getHandle(), mods);
            
            handleWrapper.commit();
        } catch(NamingException e) {
        	if (handleWrapper != null)handleWrapper.rollback();
        	throw e;
        } finally {
        	if (handleWrapper != null)handleWrapper.leave();
        	if (lockingAvailable())
        		releaseStartupLock(startupLock);
    	}
    }
    
    /**
     * Gets the current value of the persitent cleanup queue processing suspend flag.
     * @return <code>true</code> if the cluster node should stop processing
     * the cleanup queue, <code>false</code> to enable queue processing.
     */
    public synchronized boolean getSuspendFlag() throws NamingException {
        
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        IPcdAttributes attrs = getQueueStateContext(transactionHandle).getAttributes(transactionHandle, true);
        IPcdAttribute suspendFlag = (IPcdAttribute)attrs.get(THREAD_SUSPEND_FLAG);
        // A missing flag counts as not suspended.
        if (suspendFlag != null) {
            return suspendFlag.getBoolean();
        } else {
            return false;
        }
    }
    
    private IBasicContext getQueueStateContext(TransactionHandle transactionHandle) throws NamingException {

        return (IBasicContext)userRoot.lookup(transactionHandle, cleanupQueueName);
    }

    public long getSize(TransactionHandle transactionHandle) throws NamingException {
        return getQueueStateContext(transactionHandle).listSize(transactionHandle);
    }

    public synchronized void add(TransactionHandle transactionHandle, String unitName, String internalName) throws NamingException {
        
        IBasicContext queueStateContext = null;
    	try {
        	queueStateContext = getQueueStateContext(transactionHandle);
        } catch (NamingException ex) {
        	// queue does not exist, so this cleanup request is ignored
        	cleanupTrace.message(2, cleanupTraceLocation, "Cleanup queue does not exist.");
        	return;
        }
        // The entry name comes from the unit's short name, so all deletions in one unit collect in
        // a single entry.
        String hashedName = PcdPersObjectFactory.encodeName(
        		PlFactory.getInstance().convertNameToShortName(unitName, false), ESCAPE_CHAR);
	    Attribute internalNameAttr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(INTERNAL_NAME_ATTRIBUTE_ID, PcdAttributeValueType.STRING, true, internalName);
	    try {
		    IBasicContext queueEntry = (IBasicContext)queueStateContext.lookup(transactionHandle, hashedName);
		    int modification = DirContext.ADD_ATTRIBUTE;
		    // if the internal name of the object is empty, replace the existing values with the empty one
		    if (internalName.equals("")) modification = DirContext.REPLACE_ATTRIBUTE;
	        ModificationItem[] mods = new ModificationItem[1];
	        mods[0] = new ModificationItem(modification, internalNameAttr);
			// A value that is already present is not added again.
			Attribute existingAttr = queueEntry.getAttributes(transactionHandle, true).get(INTERNAL_NAME_ATTRIBUTE_ID);
			if (modification == DirContext.REPLACE_ATTRIBUTE || existingAttr == null || !existingAttr.contains(internalName))
				queueEntry.modifyAttributes(transactionHandle, mods);
	    } catch (NamingException ex) {
	    	// the queue entry could not be found, so create it
	    	IPcdAttributes attrs = new PlAttributes();
		    Attribute attr = PlFactory.getInstance().getAttributeFactory().createPlAttribute(UNIT_NAME_ATTRIBUTE_ID, PcdAttributeValueType.STRING, true, unitName);
		    attrs.put(attr);
		    attrs.put(internalNameAttr);
		    // Only reached when the lookup or modify fails; the new entry is given both attributes
		    // at once.
		    queueStateContext.createBasicSubcontext(transactionHandle, hashedName, attrs, "com.sap.portal.pcd.gl.GlContext", Integer.MAX_VALUE);
	    }
        cleanupTrace.message(4, cleanupTraceLocation, "Personalization for ", unitName , "/", internalName , " queued.");
    }
        
    public synchronized void remove(TransactionHandle transactionHandle, Attributes names) throws NamingException {
        
	    Attribute fullNameAttribute = names.get(UNIT_NAME_ATTRIBUTE_ID);
		String fullName = (String)fullNameAttribute.get();
        String hashedName = PcdPersObjectFactory.encodeName(
        		PlFactory.getInstance().convertNameToShortName(fullName, false), ESCAPE_CHAR);

	    // Removes the whole unit entry, including internal names added after it was read, so those
	    // are lost.
	    getQueueStateContext(transactionHandle).destroySubobject(transactionHandle, hashedName, false, NotificationLevel.FULL_NOTIFICATION);
	    cleanupTrace.message(4, cleanupTraceLocation, "Personalization for ", fullName , " removed from queue.");
    }
}
