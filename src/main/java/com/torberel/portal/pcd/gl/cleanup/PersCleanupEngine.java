package com.torberel.portal.pcd.gl.cleanup;

import com.sap.portal.locks.LockingException;
import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.PcdNamingException;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.XfsFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

/**
 * This class is responsible for the cleanup of the persisted PCD personalization
 * information. In order to keep the personalization repository up to date a cleanup
 * thread removes deleted objects from the personalization store.
 * <br>
 * For each PCD object that is deleted, an entry will be made into the personalization
 * cleanup queue. The entry contains the unit name and the internal names of the
 * deleted objects within that unit.
 */
public class PersCleanupEngine {

	/**
	 * Eagerly created singleton; init must be called before the queue-backed methods, otherwise
	 * queue stays null and they fail.
	 */
	private static final PersCleanupEngine INSTANCE = new PersCleanupEngine();
	
	private boolean stopped = false;
	private PersCleanupQueue queue;
	private ITrace trace;
	private ILocation traceLocation;
	private boolean isRunning = Boolean.FALSE;

	/** 
	 * private constructor
	 */
	private PersCleanupEngine() {
    	
    }
    
	/**
	 * Returns an instance of the personalization cleanup engine
	 */
	public static PersCleanupEngine getInstance() {
	    return INSTANCE;
	}
	
	/**
	 * Initializes the Pcd Cleanup engine.
	 * 
	 * @param clusterNodeId The application/server/node id string
	 */
	public void init(String clusterNodeId) {

	    // Trace and location are fetched before the queue is built because the queue constructor
	    // traces with them.
	    trace = Pcd.getInstance().getTrace();
	    traceLocation = GlConfiguration.getInstance().getPersCleanupLocation();
	    
	    try {
			// Opens the non-unit queue, creating its context if it is missing; a NamingException
			// here becomes an unchecked PcdRuntimeException.
			queue = new PersCleanupQueue(trace, traceLocation, clusterNodeId);
	    } catch (NamingException e) {
	        throw new PcdRuntimeException("Could not read personalization cleanup queue", e);
        }
	}


	/**
	 * Stops the personalization cleanup engine
	 */
	public synchronized void requestStop() {
		// Only ends the loop in processQueue between entries; an entry already being processed
		// still completes its transaction.
		stopped = true;
	}
	
	/**
	 * Suspends or resumes the cleanup queue processing.
	 * @param suspend <code>true</code> to suspend the cleanup, <code>false</code> 
	 * to resume cleanup processing. 
	 * @throws NamingException if the persisted suspend flag could not be set.
	 */
	public void setSuspend(boolean suspend) throws NamingException {
		// Up to three attempts when the startup lock is held elsewhere; only LockingException is
		// retried, and the third failure is rethrown wrapped in a NamingException.
		for(int tries = 3; tries > 0; ) {
			try {
				queue.setSuspendFlag(suspend);
				break;
			} catch(LockingException e) {
				if (--tries > 0) continue;
				NamingException ex = new NamingException("Suspend flag could not be set.");
				ex.setRootCause(e);
				throw ex;
			} catch (NamingException e) {
				throw e;
			}
		} 
	}


	/**
	 * Processes the queue by removing all personalization information
	 * for all entries in the queue. The processing continues until
	 * the queue is empty - the method then returns.
	 * @throws NamingException if the cleanup queue entries or personalization
	 * information could not be read or removed.
	 */	
	public void processQueue() throws NamingException, PlException, PcdNamingException {
		processQueue(true);
	}

	/**
	 * Processes the queue by removing all personalization information
	 * for all entries in the queue. The processing continues until
	 * the queue is empty - the method then returns.
	 * @param removeExistingUnits <code>true</code> if all personalization
	 * information should be removed, <code>false</code> if only for units
	 * that have been removed from the portal. 
	 * @throws NamingException if the cleanup queue entries or personalization
	 * information could not be read or removed.
	 */	
	public void processQueue(boolean removeExistingUnits) throws NamingException, PlException, PcdNamingException {
		processQueue(queue, removeExistingUnits);
	}
	
	/**
	 * Processes the queue by removing all personalization information
	 * for all entries in the queue. The processing continues until
	 * the queue is empty - the method then returns.
	 * @param persQueue the queue to process.
	 * @throws NamingException if the cleanup queue entries or personalization
	 * information could not be read or removed.
	 */	
	public void processQueue(PersCleanupQueue persQueue) throws NamingException, PlException, PcdNamingException {
		processQueue(persQueue, true);
	}

	/**
	 * Processes the queue by removing all personalization information
	 * for all entries in the queue. The processing continues until
	 * the queue is empty - the method then returns.
	 * @param persQueue the queue to process.
	 * @param removeExistingUnits <code>true</code> if all personalization
	 * information should be removed, <code>false</code> if only for units
	 * that have been removed from the portal. 
	 * @throws NamingException if the cleanup queue entries or personalization
	 * information could not be read or removed.
	 */	
	public void processQueue(PersCleanupQueue persQueue, boolean removeExistingUnits) throws NamingException, PlException, PcdNamingException {
	
	    // Only one processQueue run at a time per engine; a concurrent caller returns at once
	    // without processing anything.
	    synchronized(this) {
	        if (isRunning) return;
	        isRunning = true;
	    }
	    try {
		    // A stop request made before this run started is discarded here, so requestStop only
		    // affects a run already in progress.
		    stopped = false;
		    Object user = Pcd.getInstance().getServiceUser();

		    Context ctx = null;
		    // With removeExistingUnits false, a context with the existence aspect is used so that
		    // entries whose unit can still be looked up are skipped.
		    if (!removeExistingUnits) {
				Hashtable env = new Hashtable();
				env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
				env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.ExistenceAspect");
				env.put(Context.SECURITY_PRINCIPAL, user);
				ctx = new InitialContext(env);
		    }
		    
		    Enumeration objectNames = persQueue.getQueue(null);
		    while (objectNames.hasMoreElements() && !stopped) {
		        PlAttributes nextNames = (PlAttributes)objectNames.nextElement();
		        
		        // Each queue entry gets its own transaction, so a failure rolls back only that
		        // entry and earlier entries stay committed.
		        TransactionHandleWrapper handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(user);
		        try {
			        try {
			        	removePersonalization(handleWrapper.getHandle(), nextNames, ctx);
			        	// The entry is dequeued in the same transaction as the cleanup, so a
			        	// rollback leaves it queued for a later run.
			        	persQueue.remove(handleWrapper.getHandle(), nextNames);
			        } catch (NamingException ex) {
			        	handleWrapper.rollback();
			            trace.message(1, traceLocation, "[PersCleanupThread] Error when removing personalization.", ex);
			            // The first failing entry stops the whole run; the entries after it are
			            // not processed.
			            throw ex;
			        }
			        handleWrapper.commit();
		        } finally {
		        	handleWrapper.leave();
		        }
		    }
	    } finally {
		    // Cleared in finally so an exception does not leave the engine permanently marked as
		    // running.
		    synchronized(this) {
		        isRunning = false;
		    }
	    }
	}

	private List<RelationAnchor> whereUsedList(PcdName unitName) {

		return XfsFactory.getInstance().whereUsedList(unitName, false);
	}

	private void removePersonalization(TransactionHandle transactionHandle, PlAttributes names, Context initialContext) throws NamingException {

	    Attribute unitNameAttribute = names.get(PersCleanupQueue.UNIT_NAME_ATTRIBUTE_ID);
	    // Assumes every entry has a unit name attribute; an entry without one throws
	    // NullPointerException here.
	    String unitName = (String)unitNameAttribute.get();
		if (initialContext != null) {
			try {
				// the unit still exists, so there is nothing to clean up here
				initialContext.lookup(unitName);
				return;
			} catch (NamingException ex) {
				// unit was really deleted, continue
			}
		}
	    Attribute internalNamesAttribute = names.get(PersCleanupQueue.INTERNAL_NAME_ATTRIBUTE_ID);
	    try {
	        List<RelationAnchor> whereUsedList = whereUsedList(new PcdName(unitName));
		    // loop thru the where-used list of the unit
	        Iterator<RelationAnchor> nameIterator = whereUsedList.iterator();
	        while (nameIterator.hasNext()) {
	            RelationAnchor nextResult = nameIterator.next();
	            // Only where-used anchors with tree id 2 are handled; all other anchors are
	            // ignored.
	            if (nextResult.getTreeId() == 2) {
			        String objectName = nextResult.getNodeName();
		            Name nameComponents = new PcdName(objectName);
		            
		            String atomicName = null;
		            IBasicContext userContext = BasicFactory.getInstance().getUserRoot();
		            // traverse to the parent context and determine the (first) user name for tracing
		            String userName = null;
		            // Walks every name component but the last from the user root, leaving
		            // userContext on the parent of the personalized object.
		            while (nameComponents.size() > 1) {
		                atomicName = (String)nameComponents.remove(0);
		                userContext = (IBasicContext)userContext.lookup(transactionHandle, atomicName);
						// The user name is read only when level 4 tracing is active, and only
						// once, from the first context on the path.
						if (trace.levelIsActive(4, traceLocation)) {
						    if (userName == null) {
		                        Attribute userNameAttr = userContext.getAttributes(transactionHandle, true).get(PcdPersObjectFactory.PERSONALIZATION_USER_NAME);
			                    userName = "<unknown>";
				                if (userNameAttr != null) {
				                    userName = (String)userNameAttr.get();
				                }
						    }
		                }
		            }
					
					// if we can't find the user name, just enter <unknown>
					if (userName == null) userName = "<unknown>";
					
		            IBasicContext persDeltaLink = (IBasicContext)userContext.lookup(transactionHandle, nameComponents.get(0));
					// each where-used anchor (each personalizing user) walks the internal names anew
					NamingEnumeration<?> internalNames = (NamingEnumeration<?>)internalNamesAttribute.getAll();
					while (internalNames.hasMore()) {
		                IBasicContext internalContext = persDeltaLink;
					    String nextInternalName = (String)internalNames.next(); 
					    // only try to withdraw modifications for nodes with an internal name...
					    if (!nextInternalName.equals("")) {
					        try {
					            Name internalName = new PcdName(nextInternalName);
					            while (internalName.size() > 1) {
					                String nextName = (String)internalName.remove(0);
					                internalContext = (IBasicContext)internalContext.lookup(transactionHandle, nextName);
					            }
					        	internalContext.withdrawModifications(transactionHandle, internalName.get(0));
							    trace.message(4, traceLocation, "[PersCleanupThread] Removed personalization for ", objectName, "/", nextInternalName, " for user ", userName);
						    } catch (Exception ex) {
						        // in any case just log an error message and continue...
								trace.message(1, traceLocation, "Personalization cleanup: Could not remove object.", ex);
					        }
					    } else {
		        	        // an empty internal name means the personalization of the entire object is removed
		        	        userContext.destroySubobject(transactionHandle, nameComponents.get(0), true, NotificationLevel.FULL_NOTIFICATION);
		        	        	
							trace.message(4, traceLocation, "[PersCleanupThread] Removed personalization for ", objectName, " for user ", userName);
						    // An empty internal name removes the whole personalized object, so any
						    // remaining internal names for this anchor are moved past.
						    break;
					    }
					}
					trace.logMessage(3, null, traceLocation, "Personalization removed: ", objectName);
				}
	        }
	    } catch (Exception ex) {
		    // Any failure in the loop, including a lookup failure, is traced and swallowed, so the
		    // caller still dequeues the entry.
		    trace.message(1, traceLocation, "[PersCleanupThread] Could not get where-used list.", ex);
	    }
	}

    /**
     * @param unitName the name of the unit in which an object was deleted
     *
     */
    public void add(TransactionHandle transactionHandle, String unitName, String internalName) throws NamingException {
        
        // Throws when init was not called or did not create the queue, rather than silently
        // dropping the request.
        if (queue != null)
        	queue.add(transactionHandle, unitName, internalName);
        else
        	throw new IllegalStateException("[PersCleanupThread] Cleanup queue could not be initialized.");
    }
    
	/**
	 * Returns the current size of the personalization cleanup queue.
	 * @return the size of the queue, i.e. the current number of objects 
	 * in the personalization queue.
	 */
    public long getNumOfObjectsInQueue() throws NamingException {

        return queue.getSize(null);
    }
    
}
