package com.torberel.portal.pcd.gl.cleanup;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import javax.naming.NamingException;

/**
 * This class represents the cleanup queue for deleted units. The queue
 * is implemented as a PCD object context. The objects in the context are
 * entries themselves which are simple objects. They are marked by a
 * special GL factory class id.
 */
public class PersUnitCleanupQueue extends PersCleanupQueue {
    
    /**
     * Opens the existing unit personalization cleanup queue for processing.
     * @param trace the trace object to issue trace calls to.
     * @param traceLocation the trace location for trace calls.
     * @param clusterNodeId the cluster node id of the running instance.
     * @throws NamingException if the queue is not accessible.
     */
    public PersUnitCleanupQueue(ITrace trace, ILocation traceLocation, String clusterNodeId) throws NamingException {
        
        // Fields are set directly because the protected no-argument super constructor does none of
        // the base constructor's lookup or creation.
        this.cleanupTrace = trace;
        this.cleanupTraceLocation = traceLocation;
        this.clusterNodeId = clusterNodeId;
        // Uses the unit queue name, which this class never creates; it only opens an existing one.
        cleanupQueueName = PersCleanupQueue.UNIT_PERS_QUEUE_NAME;
        
        userRoot = null;
        try {
            userRoot = BasicFactory.getInstance().getUserRoot();
        } catch (NamingException e) {
            throw e;
        }
        // fails if the queue does not exist
        userRoot.lookup(null, cleanupQueueName);
    }
        
    /**
     * Deletes the entire unit queue context in its own committed transaction under the system
     * user; it is rolled back and rethrown on failure.
     */
    protected void removeQueue() throws NamingException {
        
    	TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(GlConfiguration.getInstance().getSystemUserName());
		try {
	        try {
	            userRoot.destroySubobject(handleWrapper.getHandle(), cleanupQueueName, false, NotificationLevel.FULL_NOTIFICATION);
	        } catch (NamingException e) {
	            cleanupTrace.message(1, cleanupTraceLocation, "[PersUnitCleanupQueue] Failed to remove " + cleanupQueueName, e);
	            handleWrapper.rollback();
	            throw e;
	        }
	    	handleWrapper.commit();
	        cleanupTrace.message(4, cleanupTraceLocation, "[PersUnitCleanupQueue] " + cleanupQueueName + " was deleted successfully!");
	    } finally {
			handleWrapper.leave();
		}
    }
}
