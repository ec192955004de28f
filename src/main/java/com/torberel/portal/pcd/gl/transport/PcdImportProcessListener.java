/*
 * Runs post-import operations and publishes changes on transport process events. One shared
 * instance holds the queued operations in a ThreadLocal, so operations added during an import (for
 * example by the transport adapter's endElement) are run only by events raised on the same thread.
 * Event type 1 discards leftovers; types 2 and 3 run the queue in a transaction and then clear it;
 * every event ends by publishing changes.
 */
package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.transport.ITransportProcessEvent;
import com.torberel.portal.transport.ITransportProcessListener;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;

/**
 * Listener on PCD import process.
 *  
 */
public class PcdImportProcessListener implements ITransportProcessListener {
  
  private final static PcdImportProcessListener INSTANCE = new PcdImportProcessListener();
  
  /**
   * A null list means nothing is queued; it is created on the first add and reset to null after
   * each run.
   */
  private ThreadLocal<List<IPostImportOperation>> postImportOperations
      = new ThreadLocal<List<IPostImportOperation>>();

  private PcdImportProcessListener() {
  }
  
  public static PcdImportProcessListener getInstance() {
    return INSTANCE;
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.transport.ITransportProcessListener#getTransportProcessListenerId()
   */
  public String getTransportProcessListenerId() {
    return PcdImportProcessListener.class.getName();
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.transport.ITransportProcessListener#transportProcessEventRaised(com.torberel.portal.transport.ITransportProcessEvent)
   */
  public void transportProcessEventRaised(ITransportProcessEvent aEvent) {
    // Type 1 starts a process; a list left from an earlier process on this thread is dropped and
    // traced so its operations never run.
    if (1 == aEvent.getType()) {
      if (postImportOperations.get() != null) {
        //important!: ensure that list is empty before import started
        postImportOperations.set(null);
        if (PcdGlTransportManager.getTrace().levelIsActive(2, PcdGlTransportManager.getTraceLocation())) {
          PcdGlTransportManager.getTrace().message(2, PcdGlTransportManager.getTraceLocation(),
                  getClass().getName() + ": post import operation list not empty at start of import process " + aEvent.getProcessId() +
                  " for thread: " + Thread.currentThread());
        }
      }
    } else if (2 == aEvent.getType() ||
            3 == aEvent.getType()) {
      
      // Types 2 and 3 both run the queue; the event type is passed to each operation so it can act
      // on it.
      List<IPostImportOperation> operationsForProcess = postImportOperations.get();
      if (operationsForProcess != null && !operationsForProcess.isEmpty()) {
        //there were post import operations registered for this thread:
        // execute them in a transaction
        TransactionHandle transactionHandle = null;
        TransactionHandleWrapper handleWrapper = null;
        
        try {
          // An existing handle is reused; only when none exists is a wrapper created, and then
          // commit, rollback and leave are done here.
          transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
          if (transactionHandle == null) {
            
            handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(null);
            transactionHandle = handleWrapper.getHandle();
          }
        } catch (NamingException e) {
          // If no handle can be obtained this is traced, and the operations still run with a null
          // handle.
          if (PcdGlTransportManager.getTrace().levelIsActive(1, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(1, PcdGlTransportManager.getTraceLocation(),
                    getClass().getName() + ".transportProcessEventRaised: could not get a transaction handle for executing post import operations.", e);
          }
        }

        try {
          // Operations run in registration order; the first NamingException skips the rest and
          // rolls back a wrapper created here.
          for (IPostImportOperation operation : operationsForProcess) {
            if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
              PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(),
                      getClass().getName() + ".transportProcessEventRaised: executing post import operation " + operation);
            }
            operation.execute(transactionHandle, aEvent.getType());
          }
          // Only a transaction opened here is committed; an existing handle is left to its owner.
          if (handleWrapper != null) {
            handleWrapper.commit();
          }
        } catch (NamingException e) {
          if (handleWrapper != null) {
            handleWrapper.rollback();
          }
          if (PcdGlTransportManager.getTrace().levelIsActive(1, PcdGlTransportManager.getTraceLocation())) {
            PcdGlTransportManager.getTrace().message(1, PcdGlTransportManager.getTraceLocation(),
                    getClass().getName() + ".transportProcessEventRaised: post import operation failed.", e);
          }
        } finally {
          // The list is cleared even after a failure, so the same operations are not run again on
          // a later event.
          if (handleWrapper != null) {
            handleWrapper.leave();
          }
          //important to set the post import list to null!
          postImportOperations.set(null);
        }
      }
    }
    
    // Publish all changes concerning this transport process, also if the import failed.
    Pcd.getInstance().getTrace().message(3, GlConfiguration.getInstance().getAccessLocation(), "Publishing changes of transport process " + aEvent.getProcessId() + "[" + Thread.currentThread().getName() + "]");
    // Runs after every event type, including the start event and events with no queued operations.
    Pcd.getInstance().getPcdUtils().publishChanges();
  }

  /**
   * Creates the thread's list on first use, so operations queued on one thread are visible only to
   * events on that thread.
   */
  void addPostImportOperation(IPostImportOperation operation) {
    List<IPostImportOperation> operationsForProcess = postImportOperations.get();
    if (operationsForProcess == null) {
      if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
        PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(),
                getClass().getName() + ": post import operation list created for thread: " + Thread.currentThread());
      }
      operationsForProcess = new ArrayList<IPostImportOperation>();
      postImportOperations.set(operationsForProcess);
    }
    operationsForProcess.add(operation);
    if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
      PcdGlTransportManager.getTrace().message(4, PcdGlTransportManager.getTraceLocation(),
              getClass().getName() + ": post import operation added: " + operation);
    }
  }
}
