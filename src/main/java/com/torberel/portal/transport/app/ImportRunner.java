/*
 * Imports a transport package: the caller's strategy supplies each packaged object and performs
 * the per-object import, and this runner handles the transactions, status reporting, deletions and
 * listener notification around it. In run(), non-deletion entries are imported one by one in
 * transactions of configurable size, while deletion entries are collected and removed afterwards
 * in a single transaction. Imports an import handler postpones are held in a map keyed by handler
 * factory name and settled when the END event reaches the listener with the same id. When change
 * recording is active and the package carries version data, a version import is opened first, fed
 * each object URL, and closed in run()'s finally block with the run's outcome.
 */
package com.torberel.portal.transport.app;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.ITransportProxy;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.IUnit;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.pl.PlAttributeStorageType;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlStandardAttribute;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.transport.ILogger;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.ITransportProcessEvent;
import com.torberel.portal.transport.ITransportProcessListener;
import com.torberel.portal.transport.ImportHandlerFactoryCache;
import com.torberel.portal.transport.ImportPostponedException;
import com.torberel.portal.transport.ImportSequenceException;
import com.torberel.portal.transport.Logger;
import com.torberel.portal.transport.ObjectAlreadyExistsException;
import com.torberel.portal.transport.TransportDataEntry;
import com.torberel.portal.transport.TransportException;
import com.torberel.portal.transport.TransportSecurityException;
import com.torberel.portal.transport.TransportWarningException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Context;
import javax.naming.ContextNotEmptyException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchResult;

/**
 * Portal content transport import runner class.
 *
 */
public class ImportRunner extends TransportRunnerBase implements Runnable, IPackageFileConstants {

	/**
	 * Shared by every run; all per-object and per-run log lines go through it.
	 */
	static ILogger logger = Logger.getLogger(ImportRunner.class.getName());
	
	/**
	 * Supplies the package source, the current import object and the per-unit import; run() sets
	 * the current object before each importObject() call.
	 */
	protected IImportStrategy importStrategy;
	
	/**
	 * Postponed objects grouped by their import handler factory name; filled in importObject() and
	 * drained in sendProcessEvent(END), where each key must match a listener id to be reported as
	 * imported.
	 */
	private Map<String, List<IImportObject>> postponedImportObjectsMap;

	/**
	 * When true, objects flagged as protected are skipped with a status item instead of being
	 * imported.
	 */
	private boolean namespaceProtectionActive;
	
    /**
     * Constructs an import runner object for one import run which imports several
     * objects. 
     * @param anImportList list of objects to be imported.
     * @param theOptions import options.
     * @param importStrategy strategy providing the import source and performing the unit imports.
     * @param aRunId id of the run.
     * @param theSecurityPrincipal principal the run is executed for.
     * @throws TransportApplicationException if the run could not be initialized.
     */
	public ImportRunner(List<? extends IExtendedTransportObject> anImportList, Hashtable<String, Object> theOptions, IImportStrategy importStrategy, String aRunId, Object theSecurityPrincipal) throws TransportApplicationException {
		// The list is passed through a raw List cast so the base class can hold it as its own
		// transport list type.
		super(importStrategy.getTransport(), (List) anImportList, theOptions, aRunId, theSecurityPrincipal);
		this.importStrategy = importStrategy;
		// The import source doubles as the short package name used by the base class.
		shortPackageName = this.importStrategy.getImportSource();
		postponedImportObjectsMap = new HashMap<String, List<IImportObject>>();
		status.setFileName(this.importStrategy.getImportSource());
		// Optional; the package URL is recorded in the status only when the caller supplied it.
		String packageUrl = (String) theOptions.get("com.sap.portal.transport.app.package_url");
		if (packageUrl != null)
			status.setPackageUrl(packageUrl);
		Boolean namespaceProtectionActiveOption = (Boolean) theOptions.get("NAMESPACE_PROTECTION_ACTIVE");
		// A missing option means protection is on; only an explicit Boolean.FALSE turns it off.
		this.namespaceProtectionActive = namespaceProtectionActiveOption == null || namespaceProtectionActiveOption.booleanValue();			
	}
	
	/**
	 * Runs the import run.
	 */
	public void run() {
		// Held outside the try so the catch blocks can roll back and the finally block can leave
		// whichever handle is current at the time.
		TransactionHandleWrapper handleWrapper = null;
		ITransportProxy transportProxy = null;
		// Set only when a version data import was started; together with transportProxy it gates
		// every version-related call below.
		String versionImportId = null;
		// Becomes true only after every step through the end status has completed, and is passed
		// to finishImport() so the version import learns the run's outcome.
		boolean wasSuccessful = false;
		try {
			// Paired with the decrement in the finally block, so the counter is restored even when
			// the run returns early on cancellation or fails.
			TransportsRunningCounter.addToTransportsRunningCounter();
			
			if (logger.isInfo()) {
				StringBuilder sb = new StringBuilder(300);
				sb.append("-- Starting import run for ");
				sb.append(importStrategy.getImportSource());
				sb.append(" --");
				dumpOptions(sb);
				logger.info(sb.toString());				
			}
			
			// Batch size: the current transaction is committed after this many consecutive objects
			// that did not mark it for rollback.
			long transportObjectsInTransaction = GlConfiguration.getInstance().getTransportObjectsInTransaction();
			initProcessListeners();
			sendProcessEvent(ITransportProcessEvent.START);
			status.setStartStatus(transportList.size());
			
			// Must be called before any import object is handed to the strategy.
			importStrategy.prepareImportProcess();
			
			//start version data import
			Context ctx = new InitialContext();
		 	// The admin service is looked up through JNDI only to reach the change recording
		 	// configuration and its transport proxy.
		 	IAccessToAdminFunctions pcdAdminAccess = (IAccessToAdminFunctions) ctx.lookup("com.sap.tc.pcd.gl.srv");
		 	IChangeRecordingProxy crProxy = (IChangeRecordingProxy) pcdAdminAccess.getChangeRecordingProxy();
		 	boolean isRecordingOfImportsEnabled = crProxy.getConfiguration().isRecordingOfImportsEnabled();
			try {
				handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(options);
				TransactionHandle transactionHandle = handleWrapper.getHandle();
				// Written into the shared options before fillRecordingParams() so that it and
				// every later handle, including the deletion transaction, carry the disable flag.
				if (!isRecordingOfImportsEnabled) 
					options.put("com.sap.portal.pcd.cr.disableRecording", Boolean.TRUE);
				
				fillRecordingParams(transactionHandle);
				
	        	boolean isChangeRecordingActive =  crProxy.getConfiguration().isChangeRecordingActive();
	        	
	        	// Version data is imported only when recording is active, the package has the
	        	// version entry and that entry yields a stream; otherwise the version calls below
	        	// are skipped.
	        	if (isChangeRecordingActive) {
	    	        ITransportDataInput transportDataInput = importStrategy.getTransportDataInput();
	    			TransportDataEntry versionDataEntry = transportDataInput.getEntry("PACKAGE-INF/version.dat");
	    			if (versionDataEntry != null) {
	    				InputStream versionDataStream = transportDataInput.getInputStream(versionDataEntry);
	    				if (versionDataStream != null) {
	    					transportProxy = crProxy.getTransportProxy(userId);
	    					versionImportId = transportProxy.startImport(versionDataStream);
	    				}
	    			}
	        	}
			} catch (NamingException e) {
				throw new TransportException(e);
			}

			// Counts objects in the open transaction; reset to zero only when a batch is
			// committed.
			int objectsImportedWithoutBeingCommited = 0;
			// Reverse string order puts a longer name before any name that is its prefix, so
			// "a/b/c" is handled before "a/b" and children are deleted before their parents.
			TreeMap<String, NameClassPair> toDelete = new TreeMap<String, NameClassPair>(java.util.Collections.reverseOrder());
			for (Iterator<? extends ITransportObject> importListIterator = transportList.iterator(); importListIterator.hasNext();) {
				ITransportObject transportObject = importListIterator.next();
				// Cancellation is checked before each object; returning skips the final commit,
				// deletions and END event, but the finally block still leaves the handle and
				// finishes the run.
				if (isOperationCanceled())
					return;
				IImportObject importObject = (IImportObject) transportObject;
				if (importObject.isForDeletion()) {
					String name = importObject.getObjectUrl();
					String clazz = importObject.getObjectType();
					// Keyed by URL, so a URL listed twice for deletion is deleted once.
					toDelete.put(name, new NameClassPair(name, clazz));
					continue;
				}
				// The strategy must know the current object before importObject() reads it back.
				importStrategy.setImportObject(importObject);
				importObject();
				// Every attempted object is reported to the version import, whatever its import
				// outcome.
				if (transportProxy != null && versionImportId != null) {
					transportProxy.importObjectMeta(versionImportId, importObject.getObjectUrl());
				}
				PlFactory factory = PlFactory.getInstance();
				IPlTxManager plTxManager = factory.getPlTxManager();
				// Read after the object's import so a failure that marked the transaction discards
				// only the current batch, not earlier committed ones.
				boolean txMarkedRollback = plTxManager.isTxMarkedRollback();
				if (!txMarkedRollback) {
					objectsImportedWithoutBeingCommited++;
					// Equality test: with a batch size of 50, commits happen after the 50th, 100th
					// and so on; a size of zero or less is never matched, so everything stays in
					// one transaction until the final commit.
					if (objectsImportedWithoutBeingCommited == transportObjectsInTransaction) {
						objectsImportedWithoutBeingCommited = 0;
						handleWrapper.commit();
						handleWrapper.leave();
						try {
							// Each new transaction handle must get the recording parameters again,
							// since they are set per handle.
							handleWrapper = TransactionHandleFactory.getInstance().requireNewTransactionHandle();
							TransactionHandle transactionHandle = handleWrapper.getHandle();
							fillRecordingParams(transactionHandle);
						} catch (NamingException e) {
							throw new TransportException(e);
						}
					}
				} 
				if (txMarkedRollback) {
					// The rolled-back transaction is replaced by a fresh one so the remaining
					// objects can still be imported.
					handleWrapper.rollback();
					handleWrapper.leave();
					try {
						handleWrapper = TransactionHandleFactory.getInstance().requireNewTransactionHandle();
						TransactionHandle transactionHandle = handleWrapper.getHandle();
						fillRecordingParams(transactionHandle);
					} catch (NamingException e) {
						throw new TransportException(e);
					}					
				}
			}
			
			// Commits the last, possibly partial, batch before deletions start in their own
			// transaction.
			handleWrapper.commit();
			
			// Runs after the import commit so objects the package still contains are already in
			// place when obsolete ones are searched for and removed.
			handleDeletedObjects(toDelete, transportProxy, versionImportId );
			
			//run end event processing
			long startTs = 0;
			if (logger.isDebug()) {
				logger.debug("Sending END event....");
				startTs = System.currentTimeMillis();
			}
			// Postponed imports are settled here; a listener failure throws, which skips the end
			// status and marks the run as failed.
			sendProcessEvent(ITransportProcessEvent.END);
			if (logger.isDebug())
				logger.debug("Sending END event took " + (System.currentTimeMillis() - startTs) + "ms.");
			//end event processing
			
			saveDcInfo();
			
			status.setEndStatus();
			if (logger.isInfo()) {
				StringBuilder sb = new StringBuilder(300);
				sb.append("-- Import run finished for package file ");
				sb.append(importStrategy.getImportSource());
				sb.append(" --");
				logger.info(sb.toString());	
			}
			// Reached only when every step above, including deletions and the END event, completed
			// without throwing.
			wasSuccessful = true;
		} catch (WriteProtectException pex) {
			if (logger.isWarning()) {
				StringBuilder sb = new StringBuilder(300);
				sb.append("-- Write protect mode active: import run aborted for package file ");
				sb.append(importStrategy.getImportSource());
				sb.append(" --");
				logger.warning(sb.toString());
				if (handleWrapper != null) 
					handleWrapper.rollback();
			}
			// A write-protected repository ends the run with its own status instead of an error
			// status.
			status.setWriteProtectedStatus();			
		} catch (Throwable t) {
			StringBuilder sb = new StringBuilder(300);
			sb.append("Unexpected error during import of package ");
			sb.append(importStrategy.getImportSource());
			logger.severe(sb.toString(), t);
			status.setErrorStatus(t);
			// The handle may be null when the failure came before one was obtained.
			if (handleWrapper != null)
				handleWrapper.rollback();
		} finally {
			// Cleanup happens on every path: success, cancellation, write protection and
			// unexpected errors.
			TransportsRunningCounter.removeFromTransportsRunningCounter();
			ImportHandlerFactoryCache.removeRun(runId);
			if (handleWrapper != null) 
				handleWrapper.leave();
			// The version import is closed only when one was started; a failure here still turns
			// the run's status into an error.
			if (transportProxy != null && versionImportId != null) {
				try {
					transportProxy.finishImport(versionImportId, wasSuccessful);
				} catch (PcdChangeRecordingException e) {
					StringBuilder sb = new StringBuilder(300);
					sb.append("Failed to finalize version data import for ");
					sb.append(importStrategy.getImportSource());
					logger.severe(sb.toString(), e);	
					status.setErrorStatus(e);
				}
			}
			// Always the last step, after all cleanup above.
			finishRun();
		}
	}

    /**
     * Copies recording-related run options onto a transaction handle; called for every handle the
     * runner obtains.
     */
    private void fillRecordingParams(TransactionHandle transactionHandle) {
	    // Recording is disabled when the disable option is TRUE or a changelist id option is
	    // present; in that case the three parameters below are not copied at all.
	    if ((options.containsKey("com.sap.portal.pcd.cr.disableRecording") && ((Boolean) options.get("com.sap.portal.pcd.cr.disableRecording")))
			    			|| options.containsKey("com.sap.portal.transport.app.changelist_id")) {
	    	transactionHandle.addParameter("com.sap.portal.pcd.cr.disableRecording", "true");
	    	return;
	    }
		// Each of the three options is copied only when present, so absent options leave the
		// handle unchanged.
		if (options.containsKey("com.torberel.portal.pcd.gl.reporting_principal")) 
			transactionHandle.addParameter("com.torberel.portal.pcd.gl.reporting_principal", options.get("com.torberel.portal.pcd.gl.reporting_principal"));
		if (options.containsKey("com.sap.portal.pcd.cr.changeOperationId")) 
			transactionHandle.addParameter("com.sap.portal.pcd.cr.changeOperationId", options.get("com.sap.portal.pcd.cr.changeOperationId"));
		if (options.containsKey("com.sap.portal.pcd.cr.changelistId")) 
			transactionHandle.addParameter("com.sap.portal.pcd.cr.changelistId", options.get("com.sap.portal.pcd.cr.changelistId"));
    }

	/**
	 * Deletes objects in one separate transaction: the explicitly listed ones plus, when
	 * development component mapping info is complete, objects of that component not contained in
	 * this package.
	 */
	private void handleDeletedObjects(TreeMap<String, NameClassPair> deletionObjects, ITransportProxy transportProxy, String versionImportId ) throws TransportException {
		// Nothing is done when there are no explicit deletions and the component name or vendor is
		// missing.
		if (deletionObjects != null && !deletionObjects.isEmpty() || ( dcMappingInfo != null && dcMappingInfo.dcName != null && dcMappingInfo.dcVendor != null ) ) {  
			try {
				Hashtable<Object, Object> env = null;
				if (options != null) {
					// The run options are cloned so the context settings added below do not leak
					// into the shared options.
					env = (Hashtable) options.clone();
				} else {
					env = new Hashtable<Object, Object>();
				}
				env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
		        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
		        InitialContext initialCtx = new InitialContext(env);
		        IPcdContext pcdCtx = (IPcdContext) initialCtx.lookup("");
		        // A fresh reverse-ordered map, so the combined deletion set keeps children before
		        // parents.
		        TreeMap<String, NameClassPair> toDelete = new TreeMap<String, NameClassPair>(java.util.Collections.reverseOrder());
		        if (  dcMappingInfo != null && dcMappingInfo.dcName != null && dcMappingInfo.dcVendor != null ) {
			        PcdSearchControls cons = new PcdSearchControls();
			        cons.setReturningObjFlag(false);
			        cons.setSearchScope(3);
			        
		        	// Matches objects by the component's original name and its vendor.
		        	Attributes unitAttrs = new PlAttributes(2);     
		        	unitAttrs.put("com.sap.portal.pcd.unit.DevelopmentComponentName", dcMappingInfo.originalDcName);
		        	unitAttrs.put("com.sap.portal.pcd.unit.DevelopmentComponentVendor", dcMappingInfo.dcVendor);	                
		        	NamingEnumeration ne = pcdCtx.search("",unitAttrs,cons);
		            while (ne.hasMoreElements()) {
		                SearchResult sr = (SearchResult) ne.nextElement();
		                String name = sr.getName();
		                toDelete.put(name, sr);
		            }
			        // Objects imported by this package are removed from the search results so they
			        // are not deleted; the URL is cut after its first colon to match the search
			        // result names, e.g. "x:folder/page" becomes "folder/page".
			        for (ITransportObject transportObject : transportList) {
			            String objectUrl = transportObject.getObjectUrl();
			            int separator = objectUrl.indexOf(':');
			            if (separator > -1) 
			                objectUrl = objectUrl.substring(separator + 1);
			            toDelete.remove(objectUrl);
					}
		        }
				// Explicit deletions are added last and replace a search result with the same
				// name.
				toDelete.putAll(deletionObjects);
				TransactionHandleWrapper handleWrapper = null;
				if (!toDelete.isEmpty()) {
					try {
						// Uses the cloned environment, so the deletion transaction sees the same
						// options as the lookup context.
						handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(env);
						fillRecordingParams(handleWrapper.getHandle());
						// Each object is handled in its own try, so one failed deletion is
						// recorded and the loop continues with the next.
						for (NameClassPair nameClassPair : toDelete.values()) {
							long startMillis = System.currentTimeMillis();
							try {
					            String name = nameClassPair.getName();
					            // Same prefix stripping as above: everything up to and including
					            // the first colon is removed before the lookup.
					            int colon = name.indexOf(':');
					            if (colon > -1) 
					                name = name.substring(colon + 1);
					            IPcdContext ctxToDelete;
					            try {
						            ctxToDelete = (IPcdContext) pcdCtx.lookup(name);
						            Attributes attrs = ctxToDelete.getAttributes("");
						            Attribute oClassAttr = attrs.get("com.sap.portal.pcd.gl.ObjectClass");
						            // Context objects are first destroyed non-recursively, so a
						            // context that still has children is not removed together with
						            // them.
						            if ("com.sap.portal.pcd.gl.GlContext".equals(oClassAttr.get())) {
						            	try {
						            		pcdCtx.destroySubcontext(name, false);
						            	} catch (ContextNotEmptyException cneEx) {
						            		// context still has children: strip its own attributes and DC assignment instead
						            		attrs.remove("com.sap.portal.pcd.gl.ObjectClass");
						            		// The object class and delta link state are taken out
						            		// of the set so they are kept on the context; every
						            		// other attribute is cleared and removed.
						            		attrs.remove("com.sap.portal.pcd.gl.DeltaLinkState");
						            		NamingEnumeration attrsNe = attrs.getAll();
						            		while(attrsNe.hasMoreElements()){
						            			Attribute attr = (Attribute) attrsNe.next();
						            			attr.clear();
						                    }
						            		ctxToDelete.modifyAttributes("",DirContext.REMOVE_ATTRIBUTE, attrs);		            	
						            		// The development component name and vendor are
						            		// removed from the unit too, so the remaining context
						            		// no longer belongs to the component.
						            		PlStandardAttribute attribute2 = new PlStandardAttribute("com.sap.portal.pcd.unit.DevelopmentComponentName", false, 4, 1, PlAttributeStorageType.USER.getValue());
						            		PlStandardAttribute attribute3 = new PlStandardAttribute("com.sap.portal.pcd.unit.DevelopmentComponentVendor", false, 4, 1, PlAttributeStorageType.USER.getValue());
						            		ModificationItem dcNameModItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attribute2);
						            		ModificationItem dcVendorModItem = new ModificationItem(DirContext.REMOVE_ATTRIBUTE,attribute3);
						            		IUnit asUnit = ctxToDelete.getUnit("");
											asUnit.modifyUnitAttributes(new ModificationItem[] {dcNameModItem, dcVendorModItem});												
						            	} 
						            	
						            } else {
						            	// Any other object is destroyed recursively, together with
						            	// its subcontexts.
						            	pcdCtx.destroySubcontext(name, true);
						            }

					            } catch (NameNotFoundException nnfe) {
					            	// An object that is already gone is only logged and still
					            	// reported below as deleted.
					            	logger.info("Object not found when trying to import it's deletion: " + name );
					            }
								// The deletion is reported to the version import like an imported
								// object, using the name with its prefix.
								if (transportProxy != null && versionImportId != null) {
									transportProxy.importObjectMeta(versionImportId, nameClassPair.getName());
								}
								long endMillis = System.currentTimeMillis();
								ITransportStatusItem statusItem = new TransportStatusItemImpl((byte) 7, nameClassPair.getName(), nameClassPair.getClassName(), "Object successfully deleted.", startMillis, endMillis);
								status.addDetailItem(statusItem);
							} catch (Exception mException) {
								// The failure is recorded only as a status item; the exception
								// itself is neither logged nor rethrown.
								long endMillis = System.currentTimeMillis();
								ITransportStatusItem statusItem = new TransportStatusItemImpl((byte) 1, nameClassPair.getName(), nameClassPair.getClassName(), "Object failed during deletion.", startMillis, endMillis);
								status.addDetailItem(statusItem);
							}
						}
						// A single commit covers every deletion; the handle is left in the finally
						// block even if the commit fails.
						handleWrapper.commit();
					} finally {
						if (handleWrapper != null)
							handleWrapper.leave();
					}
				}
			} catch (NamingException e) {
				// Lookup and search errors outside the per-object tries abort the deletion step
				// and make run() fail.
				throw new TransportException(e);
			}
		}
	}
	
	/**
	 * Checks whether the run was interrupted. If so, marks the status as stopped
	 * and sends the interrupt event.
	 * @return <code>true</code> if the run was interrupted.
	 * @throws TransportApplicationException
	 */
	private boolean isOperationCanceled() throws TransportApplicationException {
		// The interrupt flag is set outside this class; this method only reacts to it.
		if (status.isInterrupted()) {
			status.setStoppedStatus();
			if (logger.isInfo()) {
				StringBuilder sb = new StringBuilder(300);
				sb.append("-- Import run interrupted for package ");
				sb.append(importStrategy.getImportSource());
				sb.append(" --");
				logger.info(sb.toString());	
			}			
			// Listeners learn of the cancellation before run() returns.
			sendProcessEvent(ITransportProcessEvent.CANCEL);
			return true;
		}
		return false;
	}
	
	/**
	 * Imports the concrete import object.
	 * To be called after import starts.
	 */
	protected void importObject() throws WriteProtectException {
        // Initialized so every status item below can use the same start time as its reference
        // point.
        long startMillis = 0;
        long endMillis = 0;
        TransportStatusItemImpl statusItem = null;
		// The strategy holds the current object set by run(); importObject() works only on that
		// object.
		IImportObject anObject = importStrategy.getImportObject();
		try {
	        startMillis = System.currentTimeMillis();
			// The protected check comes first, so a protected object is never passed to
			// performUnitImport().
			if (this.namespaceProtectionActive && anObject.isProtected()) {
				// Start and end times are equal because no import work is done for a skipped
				// object.
				statusItem = new TransportStatusItemImpl(
					(byte) 3,
					anObject.getObjectUrl(),
					anObject.getObjectType(),
					"Protected object cannot be imported.", 
					startMillis, 
					startMillis);
				status.addDetailItem(statusItem);
				if (logger.isInfo())
					logger.info(buildSingleObjectMessage(anObject.getObjectUrl(), 
							" SKIPPED - protected object."));
			} else {
				try {
					// May throw one of the transport exceptions handled below, each of which
					// becomes a different status item.
					importStrategy.performUnitImport();					
			        endMillis = System.currentTimeMillis();
			        StringBuilder sb = new StringBuilder(200);
			        sb.append("Successfully imported object ");
			        sb.append(anObject.getObjectUrl());
			        sb.append(" from file ");
			        sb.append(importStrategy.getUnitImportSource());
			        statusItem = new TransportStatusItemImpl(
			        		(byte) 0,
			        		anObject.getObjectUrl(), 
			        		anObject.getObjectType(), 
			        		sb.toString(), 
			        		startMillis, 
			        		endMillis);
			        status.addDetailItem(statusItem);
			        // Only successfully imported objects are added to the component mapping info.
			        if (dcMappingInfo != null)
				        dcMappingInfo.addObject(anObject);
			        if (logger.isInfo())
			        	logger.info(buildSingleObjectMessage(anObject.getObjectUrl(), 
								" OK"));
				} catch (ImportPostponedException ex) {
					// No status item is added here; the object is reported later, when the END
					// event reaches the listener whose id equals this handler factory name.
					String importHandler = anObject.getImportHandlerFactoryName();
					// The list for a handler is created on first use.
					List<IImportObject> postponedObjectsList = postponedImportObjectsMap.get(importHandler);
					if (postponedObjectsList == null) {
						postponedObjectsList = new ArrayList<IImportObject>();
						postponedImportObjectsMap.put(importHandler, postponedObjectsList);
					}
					postponedObjectsList.add(anObject);
					if (logger.isDebug())
						logger.debug("importObject(): import handler " + importHandler + " postponed import for object " + anObject);
				} catch (ObjectAlreadyExistsException ex) {
			        // The exception message becomes the status item text.
			        endMillis = System.currentTimeMillis();
			        statusItem = new TransportStatusItemImpl(
			        		(byte) 2, 
			        		anObject.getObjectUrl(), 
			        		anObject.getObjectType(), 
			        		ex.getMessage(), 
			        		startMillis, 
			        		endMillis);
					status.addDetailItem(statusItem);
					if (logger.isInfo())
						logger.info(buildSingleObjectMessage(anObject.getObjectUrl(), 
								" NOT IMPORTED: Object already exists."));
				} catch (TransportSecurityException ex) {
					// The cause is attached to the status item for security, warning and general
					// transport failures.
					endMillis = System.currentTimeMillis();
					statusItem = new TransportStatusItemImpl(
							(byte) 3, 
							anObject.getObjectUrl(), 
							anObject.getObjectType(), 
							ex.getMessage(), 
							startMillis,
							endMillis);
					statusItem.setErrorCause(ex);
					status.addDetailItem(statusItem);
					if (logger.isInfo())
						logger.info(buildSingleObjectMessage(anObject.getObjectUrl(), 
								" NOT IMPORTED: Access denied."));
				} catch (TransportWarningException ex) {
					endMillis = System.currentTimeMillis();
					statusItem = new TransportStatusItemImpl(
							(byte) 8, 
							anObject.getObjectUrl(), 
							anObject.getObjectType(), 
							ex.getMessage(), 
							startMillis,
							endMillis);
					statusItem.setErrorCause(ex);
					status.addDetailItem(statusItem);
					if (logger.isInfo())
						logger.info(buildSingleObjectMessage(anObject.getObjectUrl(), 
								"NOT IMPORTED: a warning has occured."));
				} catch (TransportException ex) {
					// Any other transport failure is recorded for this object and, unless write
					// protection caused it, the run continues with the next object.
					endMillis = System.currentTimeMillis();
					statusItem = new TransportStatusItemImpl(
							(byte) 1, 
							anObject.getObjectUrl(), 
							anObject.getObjectType(), 
							ex.getMessage(), 
							startMillis, 
							endMillis);
					statusItem.setErrorCause(ex);
					status.addDetailItem(statusItem);
					Throwable rootCause = ex.getException();
					// A write-protect cause is unwrapped and rethrown, so run() aborts the whole
					// import with the write-protected status.
					if (rootCause instanceof WriteProtectException) {
						if (logger.isWarning())
							logger.warning(buildSingleObjectMessage(anObject.getObjectUrl(), 
									" NOT IMPORTED: write protect mode is active."));
						throw (WriteProtectException) rootCause;
					} else {
						logger.severe(buildSingleObjectMessage(anObject.getObjectUrl(), 
								" ERROR."), ex);
					}
				}
			}
		} finally {
			// Called whether the object was imported, skipped, postponed or failed, and even when
			// write protection is rethrown.
			importStrategy.finishUnit();
		}		
	}
	
	/**
	 * Returns human-readable transport mode for logging purpose. 
	 * @return "Import".
	 */
	protected String getTransportMode() {
		// Used by the base class for log and status text.
		return "Import";
	}
	
	/**
	 * Sends the transport process run event to all transport process listeners
	 * registered to the event.  
	 * @param aEventType type of event that occurs.
	 * @throws TransportApplicationException
	 */
	protected void sendProcessEvent(final int aEventType) throws TransportApplicationException {
		long startMillis = 0;
		long endMillis = 0;
		
		// Only START and CANCEL use the base class notification; END needs the per-listener
		// handling of postponed objects below.
		if (aEventType == ITransportProcessEvent.START ||
				aEventType == ITransportProcessEvent.CANCEL) {
			super.sendProcessEvent(aEventType);
		} else if (aEventType == ITransportProcessEvent.END) {
			ITransportProcessListener listener = null;
			// Final copies so the anonymous event object below can return them.
			final int type = aEventType;
			final String processId = this.runId;
			StringBuilder sb = null;
			// Every registered listener is notified even if an earlier one failed; failures are
			// collected and thrown after the loop.
			Iterator<Map.Entry<String, ITransportProcessListener>> listenerIterator = processListenersMap.entrySet().iterator();
			Map.Entry<String, ITransportProcessListener> listenerItem;
			while (listenerIterator.hasNext()) {
				listenerItem = listenerIterator.next();
				listener = listenerItem.getValue();
				// Removing, not reading, the list leaves in the map only groups whose handler name
				// matched no listener, which the check after the loop reports.
				List<IImportObject> postponedImportObjectList = postponedImportObjectsMap.remove(listener.getTransportProcessListenerId());
				try {
					startMillis = System.currentTimeMillis();
					// The event object carries only the type and this run's id.
					listener.transportProcessEventRaised(new ITransportProcessEvent(){
						public int getType() {
							return type;
						}
						public String getProcessId() {
							return processId;
						}
					});
					endMillis = System.currentTimeMillis();
					// A listener returning normally means all its postponed objects count as
					// imported, timed by the listener's notification.
					if (postponedImportObjectList != null) {
						for (IImportObject importObject : postponedImportObjectList) {
							StringBuilder msgBuf = new StringBuilder(200);
							msgBuf.append("Successfully imported object ");
							msgBuf.append(importObject.getObjectUrl());
							msgBuf.append(".");
							status.addDetailItem(new TransportStatusItemImpl(
					        		(byte) 0, 
					        		importObject.getObjectUrl(), 
					        		importObject.getObjectType(), 
					        		msgBuf.toString(), 
					        		startMillis, 
					        		endMillis));
						}
					}
				} catch (ImportSequenceException seqEx) {
					logger.severe("Exception during import of object sequence.", seqEx);
					endMillis = System.currentTimeMillis();
					if (postponedImportObjectList != null) {
						for (IImportObject importObject : postponedImportObjectList) {
							StringBuilder msgBuf = new StringBuilder(200);
							// Only objects the exception names as failed get an error item; the
							// others in the same list are reported as imported.
							ImportSequenceException.Item seqExItem = seqEx.getDetailItem(importObject.getObjectUrl());
							if (seqExItem == null) {
								msgBuf.append("Successfully imported object ");
								msgBuf.append(importObject.getObjectUrl());
								msgBuf.append(".");
								status.addDetailItem(new TransportStatusItemImpl(
						        		(byte) 0, 
						        		importObject.getObjectUrl(), 
						        		importObject.getObjectType(), 
						        		msgBuf.toString(), 
						        		startMillis, 
						        		endMillis));								
							} else {
								// The failure message and cause come from the sequence exception's
								// item for that object.
								TransportStatusItemImpl statusItem = new TransportStatusItemImpl(
						        		(byte) 1, 
						        		importObject.getObjectUrl(), 
						        		importObject.getObjectType(), 
						        		seqExItem.getMessage(),
						        		startMillis,
						        		endMillis);
								statusItem.setErrorCause(seqExItem.getErrorCause());
								status.addDetailItem(statusItem);
							}
						}
					}
				} catch (Exception e) { 
					// The failure is logged and collected, and the loop goes on with the next
					// listener.
					logger.severe(this + ".sendProcessEvent(): caught exception during notification of transport process listener " + listener.getTransportProcessListenerId(), e);
					// The first failure starts the message; each later one is placed on a new
					// line.
					if (sb == null) {
						sb = new StringBuilder(200);
						sb.append("Error during transport process event handling. ");
					} else {
						sb.append(System.getProperty("line.separator"));
					}
					sb.append("Exception caught from listener ");
					sb.append(listener.getTransportProcessListenerId());
					sb.append(": ");
					sb.append(e.toString());
					
					// The listener's whole postponed list is marked failed, since the exception
					// gives no per-object detail.
					if (postponedImportObjectList != null) {						
						for (IImportObject importObject : postponedImportObjectList) {
							StringBuilder msgBuf = new StringBuilder(200);
							msgBuf.append("Import probably failed for postponed object due to exception in activation phase: ");
							msgBuf.append(importObject.getObjectUrl());							
							TransportStatusItemImpl statusItem = new TransportStatusItemImpl(
					        		(byte) 1, 
					        		importObject.getObjectUrl(), 
					        		importObject.getObjectType(), 
					        		msgBuf.toString(), 
					        		startMillis, 
					        		endMillis);
							statusItem.setErrorCause(e);
							status.addDetailItem(statusItem);
						}							
					}
				}	
			}
			
			// Leftover groups had no listener with a matching id, so their objects were never
			// activated and are marked failed.
			if (!postponedImportObjectsMap.isEmpty()) {
				startMillis = System.currentTimeMillis();
				StringBuilder msgBuf = new StringBuilder(200);
				// The status item text is taken before the per-group details are appended, so each
				// item gets only the general message.
				msgBuf.append("Postponed import objects left after event processing. Probably mismatch of import handler ID and process listener ID.");
				String itemMsg = msgBuf.toString();
				msgBuf.append("(");
				Iterator<String> mapIterator = this.postponedImportObjectsMap.keySet().iterator();
				while (mapIterator.hasNext()) {
					String listenerId = mapIterator.next();
					msgBuf.append(listenerId);
					List<IImportObject> postponedImportObjectList = postponedImportObjectsMap.get(listenerId);
					if (postponedImportObjectList != null) {
						msgBuf.append(": ");
						Iterator<IImportObject> postponedObjIterator = postponedImportObjectList.iterator();						
						while (postponedObjIterator.hasNext()) {							
							// Each leftover object gets its own failure status item, and its
							// string form is added to the warning.
							ImportObject importObject = (ImportObject) postponedObjIterator.next();
							status.addDetailItem(new TransportStatusItemImpl(
					        		(byte) 1, 
					        		importObject.getObjectUrl(), 
					        		importObject.getObjectType(), 
					        		itemMsg, 
					        		startMillis,
					        		System.currentTimeMillis()));
							msgBuf.append(importObject.toString());							
							if (postponedObjIterator.hasNext())
								msgBuf.append(", ");
						}						
					}
					if (mapIterator.hasNext())
						msgBuf.append("; ");
				}				
				// One warning lists every leftover group id with its objects.
				logger.warning(msgBuf.toString());
			}
			
			// Thrown only after every listener was notified and every postponed object got a
			// status item.
			if (sb != null)
				throw new TransportApplicationException(sb.toString());
		} else
			throw new IllegalStateException(this + ".sendProcessEvent(): undefined process event type " + aEventType);
	}
	
	/**
	 * Joins the package source, object id and postfix with no separator before the postfix, e.g.
	 * source "p", id "x" and postfix " OK" give "Import for package p: x OK".
	 */
	protected String buildSingleObjectMessage(String pObjectId, 
			String pMessagePostfix) {
		StringBuilder messageBuilder = new StringBuilder(300);
		messageBuilder.append("Import for package ");
		messageBuilder.append(importStrategy.getImportSource());
		messageBuilder.append(": ");
		messageBuilder.append(pObjectId);
		messageBuilder.append(pMessagePostfix);
		return messageBuilder.toString();
	}

    protected boolean isDcMappingGenerationEnabled(Hashtable<String, Object> theOptions) {
        // Unlike namespace protection, a missing option means disabled; only an explicit
        // Boolean.TRUE enables mapping generation.
        Boolean dcMappingEnabledOption = (Boolean) theOptions.get("Pcd.TransportApplication.Import.DcMappingGenerationEnabled");
        return dcMappingEnabledOption != null && dcMappingEnabledOption.booleanValue();
    }
	
}
