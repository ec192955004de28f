/*
 * Acts as the change recording service's callback for portal content directory objects,
 * coordinating locks, stored versions, export and import around each service operation. doBefore
 * locks every object in the request for the session's user and session id, and doAfter releases
 * those locks in a finally block, deleting stored object versions first when no error was
 * reported. When an earlier ObjectLockingException is passed to doAfter, only the locks it lists
 * as acquired are released. doActivation exports every changed object synchronously into memory
 * and returns the bytes, doRevertChangelist restores stored versions, and the doAttach overloads
 * build import providers from an uploaded stream.
 */
package com.sap.tc.pcd.proxies.cr;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.sap.portal.pcd.cr.IPcdChangeRecordingConfiguration;
import com.sap.portal.pcd.cr.exceptions.PcdChangeRecordingException;
import com.sap.tc.di.cr.crService.api.access.ChangeRecordingServiceAccess;
import com.sap.tc.di.cr.crService.api.context.ChangeRecordingContextImpl;
import com.sap.tc.di.cr.crService.api.context.IChangeRecordingContext;
import com.sap.tc.di.cr.crService.api.entities.IChangeList;
import com.sap.tc.di.cr.crService.api.entities.ISoftwareComponentVersion;
import com.sap.tc.di.cr.crService.api.entities.PublicEntityFactory;
import com.sap.tc.di.cr.crService.api.entities.changetype.EChangeType;
import com.sap.tc.di.cr.crService.api.entities.keys.IChangeListKey;
import com.sap.tc.di.cr.crService.api.entities.keys.IObjectKey;
import com.sap.tc.di.cr.crService.api.entities.links.IObjectVersionLink;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ObjectLockingException;
import com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.PermissionException;
import com.sap.tc.di.cr.crService.api.exceptions.humanReadable.ChangeRecordingException;
import com.sap.tc.di.cr.crService.api.service.IChangelistService;
import com.sap.tc.di.cr.crService.api.service.IObjectAccessService;
import com.sap.tc.di.cr.crService.api.team.IUser;
import com.sap.tc.di.cr.crService.spi.callbacks.IApplicationCallback;
import com.sap.tc.di.cr.crService.spi.callbacks.results.ActivationCallbackResult;
import com.sap.tc.di.cr.crService.spi.callbacks.results.AttachCallbackResultImpl;
import com.sap.tc.di.cr.crService.spi.callbacks.serviceOperations.EServiceOperation;
import com.sap.tc.di.cr.crService.spi.callbacks.transport.IExportContentInfo;
import com.sap.tc.logging.Severity;
import com.sap.tc.pcd.srv.PcdService;
import com.sap.tc.pcd.transport.PcdObjectlistProvider;
import com.sap.tc.pcd.transport.PcdTransportEntityProvider;
import com.torberel.portal.pcd.gl.ILock;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.LockHandle;
import com.torberel.portal.pcd.gl.LockState;
import com.torberel.portal.pcd.gl.LockingException;
import com.torberel.portal.pcd.gl.PcdObjectFactory;
import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.pcd.gl.version.VersionStorageManager;
import com.torberel.portal.transport.app.IExportObject;
import com.torberel.portal.transport.app.ITransportProcessor;
import com.torberel.portal.transport.app.ITransportStatus;
import com.torberel.portal.transport.app.TransportApplicationException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * Declares no fields, so no state is carried between calls; each method obtains its services
 * through JNDI lookups or singleton accessors at call time.
 */
public class PcdCrCallback implements IApplicationCallback
{
  /**
   * Called when the changelist is activated. Exports all the changed objects in the changelist and returns the exported content.
   * @param changeListKey the identifier of the changelist
   * @param objectVersionLinks the list of all changed objects
   * @param changeRecordingContext the transaction context
   * @return result holding an <code>InputStream</code> with the exported content of 
   *         all objects contained in the CR Changelist.  
   * @throws ApplicationCallbackException if an error occurs during the activation process
   */
  public ActivationCallbackResult doActivation (IChangeListKey changeListKey, 
      Collection<IObjectVersionLink> objectVersionLinks, 
      IChangeRecordingContext changeRecordingContext
      ) throws com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException
  {
    // Only NamingException and TransportApplicationException are caught below and wrapped; an
    // ApplicationCallbackException raised inside the block, such as the one for a missing object,
    // passes out unchanged.
    try {
      
      if( PcdService.LOCATION.beDebug() )
        PcdService.LOCATION.debugT("PcdCrCallback#doActivation - activation started for changelist "+changeListKey.getKeyValue());
      
      // The admin access service is looked up by name in the default JNDI context; an unbound name
      // raises NamingException and ends in the catch at the bottom, while a null binding is
      // handled by the explicit check.
      Context ctx = new InitialContext();
      IAccessToAdminFunctions pcdAdminAccess = (IAccessToAdminFunctions)ctx.lookup( "com.sap.tc.pcd.gl.srv" );

      if( pcdAdminAccess == null ) {
        PcdService.LOCATION.errorT("PcdCrCallback#doActivation failed - unsable to get reference to PCD admin access service");
        throw new com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException(
            "PcdCrCallback#doActivation failed - unsable to get reference to PCD admin access service");
      }
        
      // The transport processor creates the per-object export objects in the loop and later runs
      // the export of the whole list.
      ITransportProcessor transportProcessor = (ITransportProcessor)pcdAdminAccess.getTransportProcessor();
      
      IPcdChangeRecordingConfiguration crConfig = ((IChangeRecordingProxy)pcdAdminAccess.getChangeRecordingProxy()).getConfiguration();
      crConfig.isExportExplicitDependenciesEnabled();
      
      List<IExportObject> transportList = new LinkedList<IExportObject>();
      IExportObject expObj = null;
      
      IObjectAccessService objectAccessService = ChangeRecordingServiceAccess.getObjectAccessService(changeRecordingContext);

      // The same env table is passed to every createExportObject call and later to exportList; the
      // locking, execution mode and changelist entries are added only after the loop, so object
      // creation sees just the principal.
      Hashtable<Object, Object> env = new Hashtable<Object, Object>();
      // run persistency on the behalf of this subject
      env.put( Context.SECURITY_PRINCIPAL,  getServiceUser() );
      
      // The root context is obtained once and reused for every object lookup in the loop.
      IPcdContext pcdRoot = getPcdRoot();
      
      for (IObjectVersionLink objLink : objectVersionLinks) 
      {
        String name = objLink.getObjectKey().getKeyValue();
        String type = objLink.getType();
        
        // A deleted object can no longer be looked up, so its export object is built from name and
        // type alone, and its properties come from the change recording object access service
        // instead of the content directory.
        if( objLink.getChangeType().equals(EChangeType.DELETION) ) {
          expObj = transportProcessor.createDeletionExportObject(name, type, env);          
          try {
            CrUtils.initDeletedObjectProperties( expObj, objLink, objectAccessService);
          }
          catch( ChangeRecordingException ce ) {
            if( PcdService.LOCATION.beWarning() )
              PcdService.LOCATION.traceThrowableT(Severity.WARNING, "Failed to initialize export properties for deleted object: "+name+" ["+type+"].", ce );
            //continue, user still should be able to activate changelist even without property values
          }
        }
        else { //create or modification of an existing object
          // Each non-deleted object must still exist; the state check below aborts the whole
          // activation before anything is exported, so a single missing object yields no partial
          // export.
          expObj = transportProcessor.createExportObject(name, type, env);
          // state 4: the object does not exist
          if( expObj.getState() == 4 )
            throw new com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException(
                "PcdCrCallback#doActivation failed: the object "+name+" does not exist in PCD, so it cannot be activated");

          try {
            // The key value is resolved relative to the root; a lookup failure only drops the
            // extra properties, and the object is still exported.
            IPcdContext objectCtx = (IPcdContext)pcdRoot.lookup(name);
            CrUtils.initExportObjectProperties( expObj, objectCtx );
          }
          catch( NamingException ne ) {
            if( PcdService.LOCATION.beWarning() )
              PcdService.LOCATION.traceThrowableT(Severity.WARNING, "Failed to initialize export properties for object: "+name+" ["+type+"].", ne );
            //continue, user still should be able to activate changelist even without property values
          }
        }
        
        // Each link adds exactly one export object, in the iteration order of the incoming
        // collection.
        transportList.add(expObj);
      }
      
      //always create a synchronous export process
      env.put( "com.sap.portal.pcd.gl.transport.disableLocking", Boolean.TRUE );
      env.put( "EXECUTIONMODE", "SYNC_EXECUTIONMODE" );
      // Tags the export with the changelist key so the exported content can be associated with
      // this changelist.
      env.put( "com.sap.portal.transport.app.changelist_id", changeListKey.getKeyValue() );

      // The full export is buffered in memory and then handed back as a ByteArrayInputStream over
      // a copy of the bytes, so the result does not depend on the transport processor after this
      // call.
      ByteArrayOutputStream os = new ByteArrayOutputStream();
      ITransportStatus status = transportProcessor.exportList(transportList, os, env, null);

      // Both a null status and an error status abort activation; the error case carries the
      // message, details and cause reported by the transport status.
      if( status == null )
        throw new ApplicationCallbackException("Errors during export of changelist content: transport status is null");
      if( status.isError() ) {
        throw new ApplicationCallbackException("Errors during export of changelist content: "+status.getErrorMessage()+", Details: "+status.getErrorDetails(), status.getErrorCause());
      }
      
      if( PcdService.LOCATION.beDebug() )
        PcdService.LOCATION.debugT("PcdCrCallback#doActivation - activation finished for changelist "+changeListKey.getKeyValue()+". Export status: "+status.toString());
      
      return new ActivationCallbackResult(new ByteArrayInputStream(os.toByteArray()));
    }
    catch (NamingException ne) {
      
      if( PcdService.LOCATION.beError() )
          PcdService.LOCATION.traceThrowableT(Severity.ERROR, "activation failed: Unexpected exception occured during activation of changelist "+changeListKey.getKeyValue(), ne);
      
      throw new ApplicationCallbackException("doActivation() failed: Unexpected exception occured during activation",ne);
      
    } catch (TransportApplicationException e) {
      
      if( PcdService.LOCATION.beError() )
        PcdService.LOCATION.traceThrowableT(Severity.ERROR, "activation failed: failed to export content of changelist "+changeListKey.getKeyValue(), e);
      
      throw new ApplicationCallbackException("doActivation() failed: Error occured during export of changelist content", e);
    }
  }
  
  /**
   * Builds a separate JNDI context with its own factory, the persistency aspect and the service
   * user as principal; looking up the empty name returns that context's root, against which object
   * names are resolved.
   */
  private IPcdContext getPcdRoot() throws NamingException
  {
    Hashtable<Object, Object> env = new Hashtable<Object, Object>();
    env.put( Context.INITIAL_CONTEXT_FACTORY, "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
    env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect" );
    env.put( Context.SECURITY_PRINCIPAL,  getServiceUser() );

    Context jndiCtx = new InitialContext(env);
    return (IPcdContext)jndiCtx.lookup("");
  }
  
  /**
   * The user name and session id read from the context identify the lock owner and must match
   * those used in doBefore for the release to target the same locks. A non-null ace means the
   * operation failed, in which case stored versions are kept and only locks are released. The
   * release sits in finally so it runs even when clearing throws; if both throw, the
   * LockingException wrapped in the finally block is the one that leaves the method.
   */
  public void doAfter(EServiceOperation serviceOperation, Collection<IChangeListKey> changeListKeys,
      Collection<IObjectVersionLink> objectVersionLinks, IChangeRecordingContext crContext,
      ApplicationCallbackException ace) throws com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException
  {      
    if( PcdService.LOCATION.beDebug() )
      PcdService.LOCATION.debugT("PcdCrCallback#doAfter - entering. Operation:  "+serviceOperation.toString()+
          ", Changelist keys: "+changeListKeys.toString()+
          ", Object keys: "+ objectVersionLinks.toString());
    
    String sessionId = crContext.getSessionId();
    String userId = crContext.getSessionIUser().getName();
    try {

      if( ace == null )
        clearStoredVersions( objectVersionLinks );

    } catch (NamingException ne1) {
      throw new ApplicationCallbackException("doAfter() failed: error occured while clearing the stored object versions", ne1);
    } finally {

      try {
        ObjectLockingException lockEx = null;
        if (ace instanceof ObjectLockingException)
          lockEx = (ObjectLockingException) ace;

        releaseAllLocks(objectVersionLinks, userId, sessionId, lockEx);

        if (PcdService.LOCATION.beDebug())
          PcdService.LOCATION.debugT("PcdCrCallback#doAfter - exiting. Operation:  " + serviceOperation.toString()
              + ", Changelist keys: " + changeListKeys.toString() + ", Object keys: "
              + objectVersionLinks.toString());
      }
      catch (LockingException le) {
        throw new ApplicationCallbackException(
            "doAfter() failed: some of the object locks could not be released", le);
      }
    }


  }

  /**
   * Attempts every object even after an error: a missing stored version is only warned about,
   * while any other NamingException is remembered and, once the loop ends, the last one remembered
   * is rethrown.
   */
  private void clearStoredVersions(Collection<IObjectVersionLink> objectVersionLinks)
      throws NamingException
  {
    NamingException ne = null; 
    VersionStorageManager versionStorage = VersionStorageManager.getInstance();
    for (IObjectVersionLink objectVersionLink : objectVersionLinks)
    {
      try {
        versionStorage.deleteObjectVersion(objectVersionLink.getObjectKey().getKeyValue());
      }
      
      catch (NameNotFoundException nnf) { 
        if (PcdService.LOCATION.beWarning())
          PcdService.LOCATION.traceThrowableT(Severity.WARNING,
              "PcdCrCallback#clearStoredVersions(): stored version not found for object: " + objectVersionLink.getObjectKey().getKeyValue(), nnf);
      }
      catch (NamingException e) {
        if (PcdService.LOCATION.beError())
          PcdService.LOCATION.traceThrowableT(Severity.ERROR,
              "PcdCrCallback#clearStoredVersions() failed: exception while trying to remove stored version for object: "
                  + objectVersionLink.getObjectKey().getKeyValue(), e);
        
        ne = e;
      }
    }

    if( ne != null )
      throw ne;
  }
  

  /**
   * Permissions are checked before any lock is taken; takeAllLocks either locks every object or
   * throws an ObjectLockingException that records which keys were locked, which doAfter later uses
   * to release exactly those.
   */
  public void doBefore(EServiceOperation serviceOperation, Collection<IChangeListKey> changeListKeys, 
        Collection<IObjectVersionLink> objectVersionLinks, IChangeRecordingContext crContext) 
           throws ObjectLockingException, PermissionException, com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException
  {

    if( PcdService.LOCATION.beDebug() )
      PcdService.LOCATION.debugT("PcdCrCallback#doBefore - entering. Operation:  "+serviceOperation.toString()+
          ", Changelist keys: "+changeListKeys.toString()+
          ", Object keys: "+ objectVersionLinks.toString());
    
    checkPermissions( objectVersionLinks );
    
    String sessionId = crContext.getSessionId();
    String userId = crContext.getSessionIUser().getName();

    takeAllLocks(objectVersionLinks, userId, sessionId);
    
    if( PcdService.LOCATION.beDebug() )
      PcdService.LOCATION.debugT("PcdCrCallback#doBefore - exiting. Operation:  "+serviceOperation.toString()+
          ", Changelist keys: "+changeListKeys.toString()+
          ", Object keys: "+ objectVersionLinks.toString());
  }
  
  private void checkPermissions(Collection<IObjectVersionLink> objLinks) {
    
    // no permission checks are performed
    
    return;
  }


  /**
   * Returns the user to run internal PCD operations under.
   * @return the user under which PCD internal operations run 
   * @throws NamingException if some directory exception occurs
   */
  private Object getServiceUser() throws NamingException
  {
    // Prefers the service user reported by the Pcd instance and falls back to the configured
    // system user name when that is null.
    Object serviceUser = Pcd.getInstance().getServiceUser();
    if( serviceUser == null )
      serviceUser = GlConfiguration.getInstance().getSystemUserName();
    return serviceUser;
  }

  /**
   * Tries every object even after a failure, sorting each key into locked or failed; a
   * NamingException counts as a failure. An empty collection, or one where every lock succeeds,
   * returns normally.
   */
  private void takeAllLocks(Collection<IObjectVersionLink> objectVersionLinks, String userId, String sessionId)
  throws ObjectLockingException {
    List<IObjectKey> lockedObjects = new ArrayList<IObjectKey>();
    List<IObjectKey> failedLocks = new ArrayList<IObjectKey>();

    for (IObjectVersionLink objLink : objectVersionLinks)
    {
      String name = objLink.getObjectKey().getKeyValue();

      try {
        if (takeLock(name, userId, sessionId))
          lockedObjects.add(PublicEntityFactory.createObjectKey(name));
        else
          failedLocks.add(PublicEntityFactory.createObjectKey(name));
      } 
      catch (NamingException ne) {
        PcdService.LOCATION.traceThrowableT(Severity.ERROR, "PcdCrCallback#takeAllLocks - failed to take lock for object: " + name + " userId: "
            + userId + " sessionId: " + sessionId, ne);
        failedLocks.add(PublicEntityFactory.createObjectKey(name));
      }
    }

    if (!failedLocks.isEmpty()) {
      // The exception carries both lists; the locks already taken are not released here, because
      // doAfter releases them using the succeeded list.
      throw new ObjectLockingException("Some locks could not be acquired", failedLocks, lockedObjects); 
    }
  }


  /**
   * Continues past individual failures so as many locks as possible are freed, then rethrows the
   * last LockingException seen. For example, if doBefore locked A and B but failed on C, only A
   * and B are released here.
   */
  private void releaseAllLocks(Collection<IObjectVersionLink> objectVersionLinks,
      String userId, String sessionId, ObjectLockingException lockingEx) throws LockingException {

    LockingException lockingException = null;
    if( lockingEx != null ) {      
      //in case ObjectLockingException occured earlier then we have to release only locks 
      //which were actually acquired during the before method
      Collection<IObjectKey> lockedObjectKeys = lockingEx.getObjectWhereLockingSucceeded();
      for (IObjectKey objectKey : lockedObjectKeys)
      {
        try {
          releaseLock( objectKey.getKeyValue(), userId, sessionId);
        } catch (LockingException le) {
          PcdService.LOCATION.traceThrowableT(Severity.ERROR, "PcdCrCallback#releaseAllLocks - failed to release lock for object: " + objectKey.getKeyValue() + " userId: "
              + userId + " sessionId: " + sessionId, le);
          lockingException = le;
        } 
      }
      
    }
    else {
      for (IObjectVersionLink objLink : objectVersionLinks)
      {
        try {
          releaseLock( objLink.getObjectKey().getKeyValue(), userId, sessionId);
        } catch (LockingException le) {
          PcdService.LOCATION.traceThrowableT(Severity.ERROR, "PcdCrCallback#releaseAllLocks - failed to release lock for object: " + objLink.getObjectKey().getKeyValue() + " userId: "
              + userId + " sessionId: " + sessionId, le);
          lockingException = le;
        }
      }
    }
    
    if( lockingException != null )
      throw lockingException;
  }
  
  /**
   * A lock that cannot be fetched is treated as already gone, and an inactive lock is skipped, so
   * calling this for an unlocked object is a no-op rather than an error.
   */
  private void releaseLock(String nameInNamespace, String userId, String sessionId) throws LockingException
  {
    LockHandle lockHandle = (LockHandle) PcdObjectFactory.getInstance().getLockHandle(nameInNamespace);
    ILock lock;
    try {
      lock = lockHandle.get();
    } catch (LockingException e) {
      // the lock is already gone, nothing to release
      return;
    }
    if (!LockState.INACTIVE.equals(lock.getState())) {
      lock.release(userId, sessionId);
    }
  }
  
  /**
   * Returns true when a new lock is created, or when an existing lock belongs to the same user and
   * session. For example, user U in session S1 calling again for an object it already holds gets
   * true, whereas the same user in session S2 gets false and the object is reported as failed.
   */
  private boolean takeLock(String name, String userId, String sessionId) throws NamingException {
    LockHandle lockHandle = (LockHandle) PcdObjectFactory.getInstance().getLockHandle(name);
    ILock lock;
    try {
      lock = lockHandle.create(userId, sessionId, "Locked for revert", true );
      return true;
    } catch (LockingException e) {
      try {
        lock = lockHandle.get(true);
        return (userId.equals(lock.getUserId()) && sessionId.equals(lock.getSessionId()));
      } catch (LockingException e1) { 
        if( PcdService.LOCATION.beError() )
          PcdService.LOCATION.traceThrowableT( Severity.ERROR,
              "PCD Change Recording Callback: Unexpected exception when trying to set lock for object: "+name+
              ", user: "+userId+", sessionId: "+sessionId, e);
        return false;
      }
    }
  }

  /**
   * Copies the key values into a list so they can be sorted without touching the caller's
   * collection; an empty collection restores nothing, and an exception from one restore stops the
   * remaining ones.
   */
  public void executeRevert(Collection<IObjectVersionLink> objectVersionLinks) throws Exception {
    
    if( objectVersionLinks == null )
      throw new PcdChangeRecordingException("PcdCrCallback#executeRevert failed - object keys for revert must not be null");
    
    List<String> revertedObjectNames = new ArrayList<String>(objectVersionLinks.size());
    for(IObjectVersionLink objLink : objectVersionLinks )
      revertedObjectNames.add(objLink.getObjectKey().getKeyValue());
    
    // restore in reverse name order, so that child objects are restored
    // before the folders containing them
    Collections.sort(revertedObjectNames, new Comparator<String>(){
      public int compare(String o1, String o2) {
        return o2.compareTo(o1);
      }
    });
    
    VersionStorageManager versManager = VersionStorageManager.getInstance();
  
    for( String name : revertedObjectNames )
      versManager.restoreObjectVersion(name);
    
  }

  /**
   * Every exception from the revert, checked or not, is logged and wrapped so the caller only sees
   * ApplicationCallbackException.
   */
  public void doRevertChangelist(
    IChangeListKey changeListKey,
    Collection<IObjectVersionLink> objectVersionLinks,
    IChangeRecordingContext changeRecordingContext)
  throws com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException {
    
    try {
      executeRevert(objectVersionLinks);
    } catch( Exception e ) {
      PcdService.LOCATION.traceThrowableT( Severity.ERROR, "PcdCrCallback#doRevertChangelist() failed - unexpected exception encountered during revert execution", e);
      throw new ApplicationCallbackException("doRevertChangelist() failed", e);
    }
  }
  
  public Collection<IObjectKey> getPredecessorObjectKeys(
      Collection<IObjectKey> objectKey) {
    return new ArrayList<IObjectKey>(0);
  }

  public Collection<IObjectKey> getSuccessorObjectKeys(
      Collection<IObjectKey> objectKey) {
    return new ArrayList<IObjectKey>(0);
  }
  
  /**
   * The uploaded stream is copied into memory so it can be read twice: the object list provider
   * reads it first, then reset rewinds to the stream's mark, which is position zero unless mark
   * was called, so the transport entity provider reads the same bytes. The file name serves as the
   * transport description.
   */
  public AttachCallbackResultImpl doAttach(IUser user, String filename, String componentVersionId,
                                           InputStream stream, Collection<IObjectVersionLink> objectLinks,
                                           IChangeList changeList,
                                           IChangeRecordingContext context)
  throws com.sap.tc.di.cr.crService.api.exceptions.applicationCallback.ApplicationCallbackException
  {
    try {
      ByteArrayInputStream bais = CrUtils.getByteArrayInputStream(stream);
      PcdObjectlistProvider objectListProvider = new PcdObjectlistProvider( bais, changeList, 
                                                                  objectLinks, context);
      bais.reset();
      PcdTransportEntityProvider transportEntityProvider = new PcdTransportEntityProvider( bais, filename, changeList.getName() );  
      
      return new AttachCallbackResultImpl(objectListProvider, transportEntityProvider);
    }
    catch (TransportApplicationException tae) {
      throw new ApplicationCallbackException(tae);
    }
    catch( IOException ioe ) {
      throw new ApplicationCallbackException(ioe);      
    }
  }

  public ISoftwareComponentVersion[] getAvailableComponentVersions() {
    return new ISoftwareComponentVersion[0];
  }

  /**
   * Reads the changelist and its object links through the changelist service and delegates to the
   * overload taking them directly; since this signature declares no checked exceptions, any
   * failure is rethrown wrapped in a RuntimeException.
   */
  public AttachCallbackResultImpl doAttach(String user, String transportDescription, String componentVersionIdAsString, InputStream stream, IChangeListKey changeListKey, IChangeRecordingContext context)
  {
    try {
      IChangelistService changelistSrv = ChangeRecordingServiceAccess.getChangeListService(context); 
      return doAttach(user, transportDescription, componentVersionIdAsString, stream,
          changelistSrv.readChangeList(changeListKey), 
          changelistSrv.getObjectVersionLinksOfChangeList(changeListKey),
          context);
    }
    catch( Exception e ) {
      throw new RuntimeException(e);
    }
  }
  
  /**
   * Follows the same two-pass reading of the in-memory stream as the IUser overload, with the
   * given transport description passed to the transport entity provider.
   */
  public AttachCallbackResultImpl doAttach(String user, String transportDescription,
      String componentVersionIdAsString, InputStream stream, IChangeList changeList,
      Collection<IObjectVersionLink> objectLinks, IChangeRecordingContext context)
  throws ApplicationCallbackException
  {
    try {
      ByteArrayInputStream bais = CrUtils.getByteArrayInputStream(stream);
      PcdObjectlistProvider objectListProvider = new PcdObjectlistProvider( bais, changeList, 
          objectLinks, context);
      
      bais.reset();
      PcdTransportEntityProvider transportEntityProvider = new PcdTransportEntityProvider( bais, transportDescription, changeList.getName() );
  
      return new AttachCallbackResultImpl(objectListProvider, transportEntityProvider);
    }
    catch (TransportApplicationException tae) {
      throw new ApplicationCallbackException(tae);
    }
    catch( IOException ioe ) {
      throw new ApplicationCallbackException(ioe);      
    }

  }

  public AttachCallbackResultImpl doAttach(IExportContentInfo exportContentInfo,
      ChangeRecordingContextImpl changeRecordingContext) {
    return null;
  }
  


}
