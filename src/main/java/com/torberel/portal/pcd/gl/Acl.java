package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.AdminTraceability;
import com.torberel.portal.pcd.gl.admin.AdminTraceabilityConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;

/**
 * Wraps a service ACL for one PCD object and adds permission checks, a per-instance result cache,
 * tracing and change notification to observers.
 */
public class Acl implements IAcl, IObservable
{
  public static final String PCD_APPLICATION_ID         = "Pcd.";
  public static final String PCD_PERMISSION_WRITE_ACL   = PCD_APPLICATION_ID
      + "Grant";
  public static final String PCD_PERMISSION_ADMIN       = PCD_APPLICATION_ID
      + "Administrate";
  public static final String PCD_PERMISSION_EXECUTE     = PCD_APPLICATION_ID
      + "Execute";
  /**
   * Unlike the other permission names, this one has no "Pcd." prefix.
   */
  public static final String PCD_PERMISSION_FULLCONTROL = "fullcontrol";
  public static final String MESSAGE_ACL_MODIFIED       = PCD_APPLICATION_ID
      + "AclModified";

  public static final ObservableEvent EVENT_ACL_MODIFIED = new ObservableEvent(
      MESSAGE_ACL_MODIFIED);

  private com.torberel.portal.acl.IAcl serviceAcl   = null;
  private PcdPersObject                  pcdObject    = null;
  /**
   * Observers are held in a WeakSet, so registering here does not keep an observer alive.
   */
  private WeakSet                        observers    = new WeakSet();
  /**
   * The cache belongs to this instance; its entries expire by time, and it is emptied when the ACL
   * is modified through this instance.
   */
  private AclCache                       aclResultCache = new AclCache();

  /**
   * Constructor
   * @param serviceAcl Service ACL object
   * @param pcdObject
   */
  public Acl(com.torberel.portal.acl.IAcl serviceAcl, PcdPersObject pcdObject)
  {
    this.serviceAcl = serviceAcl;
    this.pcdObject = pcdObject;
  }

  /**
   * Add owner (principal) to the ACL object
   * @param user Principal adding an owner, must have PERMISSION_GRANT permission on object
   * @param principal Principal to be added as an owner of the related object
   * @return true if operation succeeded, false otherwise
   */
  public boolean addOwner( Object user, Object principal )
      throws PermissionControlException
  {
    boolean result = false;

    // check call's integrity
    if ( !( this.isAllowed( user, Acl.PCD_PERMISSION_WRITE_ACL, true ) ) )
    {
      Pcd.getInstance().getTrace().message(
          2,
          Pcd.getInstance().getAdminLocation(),
          "Permission check failed - Object ", this.getObjectId(),
          " Permissions: ", Acl.PCD_PERMISSION_WRITE_ACL,
          " Principal: ", getPrincipalTraceInfo( user ) );
      throw new PermissionControlException( "Add acl owner - access denied" );
    }

    // Logging happens before the change, so a log entry is written even when the service call
    // later fails or returns false.
    try
    {
      // log the acl modification info
      AclHandleFactory.getInstance().getAclManager().logAclInfo(
          getObjectId(), pcdObject.getNameInNamespace().toString(),
          "[PCD] Adding owner." );

      result = this.serviceAcl.addOwner( user, principal );
      this.traceAclModification( user, principal, "Owner added" );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      throw new AclImplementationException( e );
    }

    // Observers are notified only when the service reports that something actually changed.
    if ( result ) this.notifyObservers();
    return ( result );
  }

  /**
   * Remove owner from the ACL object
   * @param user Principal removing an owner, must have PERMISSION_GRANT permission on object
   * @param principal Owner to be removed
   * @return true if operation succeeded, false otherwise
   */
  public boolean removeOwner( Object user, Object principal )
      throws PermissionControlException
  {
    boolean result = false;

    // check call's integrity
    if ( !this.isAllowed( user, Acl.PCD_PERMISSION_WRITE_ACL, true ) )
    {
      Pcd.getInstance().getTrace().message(
          2,
          Pcd.getInstance().getAdminLocation(),
          "Permission check failed - Object ", this.getObjectId(),
          " Permissions: ", Acl.PCD_PERMISSION_WRITE_ACL,
          " Principal: ", getPrincipalTraceInfo( user ) );
      throw new PermissionControlException( "Remove acl owner - access denied" );
    }

    try
    {
      // log the acl modification info
      AclHandleFactory.getInstance().getAclManager().logAclInfo(
          getObjectId(), pcdObject.getNameInNamespace().toString(),
          "[PCD] Removing owner." );

      result = this.serviceAcl.removeOwner( user, principal );
      this.traceAclModification( user, principal, "Owner removed" );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      throw new AclImplementationException( e );
    }

    if ( result ) this.notifyObservers();
    return ( result );
  }

  /**
   * Checks whether the principal owns the ACL object
   * @param principal user to check
   * @return true if user owns the ACL object, false otherwise
   */
  public boolean isOwner( Object principal )
  {
    // A service failure is traced and reported as "not an owner" instead of being thrown.
    boolean result = false;
    try
    {
      result = this.serviceAcl.isOwner( principal );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAclLocation(), e.getMessage(), e );
    }
    return ( result );
  }

  /**
   * Returns the owners of the ACL object
   * @return List
   */
  public List getOwners()
  {
    // This returns null when the service call fails.
    List result = null;
    try
    {
      result = this.serviceAcl.getOwners();
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAclLocation(), e.getMessage(), e );
    }
    return ( result );
  }

  /**
   * Add a new ACE to the current ACL.
   * @param user
   * @param principal Principal of the ACE
   * @param permission Permission of the ACE
   * @param sendChangeNotification Flag if change notification should be send on ACL modification
   * @param doRightsCheck additional ACL right check should be executed on method call
   * @throws PermissionControlException user has not enough rights in ACL
   * @return an acl entry instance
   */
  public IAclEntry createAclEntry( Object user, Object principal,
      String permission, boolean sendChangeNotification, boolean doRightsCheck )
      throws PermissionControlException
  {
    IAclEntry aclEntry = null;
    com.torberel.portal.acl.IAclEntry serviceAclEntry = null;

    // check call's integrity
    if ( doRightsCheck
        && !this.isAllowed( user, Acl.PCD_PERMISSION_WRITE_ACL, true ) )
    {
      Pcd.getInstance().getTrace().message(
          2,
          Pcd.getInstance().getAdminLocation(),
          "Permission check failed - Object ", this.getObjectId(),
          " Permissions: ", Acl.PCD_PERMISSION_WRITE_ACL,
          " Principal: ", getPrincipalTraceInfo( user ) );
      throw new PermissionControlException( "Create ACE - access denied" );
    }

    try
    {
      // log the acl modification info
      AclHandleFactory.getInstance().getAclManager().logAclInfo(
          this.getObjectId(), pcdObject.getNameInNamespace().toString(),
          "[PCD] Creating acl entry." );
      // The service's own notification flag is always false here; whether observers are notified
      // is decided by this class through sendChangeNotification.
      serviceAclEntry = this.serviceAcl.createAclEntry( user, principal,
          permission, false );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      throw new AclImplementationException( e );
    }

    // A null service entry means the ACL did not change, so there is no trace, no notification,
    // and null is returned.
    if ( serviceAclEntry != null )
    { // there is a change in ACL
      aclEntry = new AclEntry( serviceAclEntry );
      this.traceAclModification( user, principal, "created", permission );
      if ( sendChangeNotification ) this.notifyObservers();
      else this.aclResultCache = new AclCache();
    }

    return aclEntry;
  }

  /**
   * Add a new ACE to the current ACL, with rights check and change notification.
   * @param callingUser
   * @param principal Principal of the ACE
   * @param permission Permission of the ACE
   * @return an acl entry instance
   */
  public IAclEntry createAclEntry( Object callingUser, Object principal,
      String permission ) throws PermissionControlException
  {
    return this.createAclEntry( callingUser, principal, permission, true, true );
  }

  /**
   * Remove an ACE from the current ACL.
   * @param user Principal removing the ACE
   * @param aclEntry Contains permission and principal which ACE to remove
   * @see AclEntry
   */
  public boolean removeAclEntry( Object user, IAclEntry aclEntry )
      throws PermissionControlException
  {
    // check call's integrity
    if ( !this.isAllowed( user, Acl.PCD_PERMISSION_WRITE_ACL, true ) )
    {
      Pcd.getInstance().getTrace().message(
          2,
          Pcd.getInstance().getAdminLocation(),
          "Permission check failed - Object ", this.getObjectId(),
          " Permissions: ", Acl.PCD_PERMISSION_WRITE_ACL,
          " Principal: ", getPrincipalTraceInfo( user ) );
      throw new PermissionControlException( "Remove ACE - access denied" );
    }

    boolean result = false;
    try
    {
      // log the acl modification info
      AclHandleFactory.getInstance().getAclManager().logAclInfo(
          this.getObjectId(), pcdObject.getNameInNamespace().toString(),
          "[PCD] Removing acl entry." );
      // The cast requires aclEntry to be this package's AclEntry; any other IAclEntry
      // implementation throws ClassCastException.
      result = this.serviceAcl.removeAclEntry( user, ( ( AclEntry )aclEntry )
          .getServiceAclEntry() );
      // This trace runs even when result is false, so it does not prove that an entry was removed.
      this.traceAclModification( user, aclEntry.getPrincipal(), "removed",
          aclEntry.getPermission() );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      throw new AclImplementationException( e );
    }

    if ( result ) this.notifyObservers();
    return ( result );
  }

  /**
   * Resets the ACL.
   * @param user principal demanding ACL modification
   */
  public void resetAcl( Object user ) throws PermissionControlException
  {
    // check call's integrity
    if ( !this.isAllowed( user, Acl.PCD_PERMISSION_WRITE_ACL, true ) )
    {
      Pcd.getInstance().getTrace().message(
          2,
          Pcd.getInstance().getAdminLocation(),
          "Permission check failed - Object ", this.getObjectId(),
          " Permissions: ", Acl.PCD_PERMISSION_WRITE_ACL,
          " Principal: ", getPrincipalTraceInfo( user ) );
      throw new PermissionControlException( "Reset ACL - access denied" );
    }

    try
    {
      // log the acl modification info
      AclHandleFactory.getInstance().getAclManager().logAclInfo(
          this.getObjectId(), pcdObject.getNameInNamespace().toString(),
          "[PCD] Resetting acl." );
      this.serviceAcl.resetAcl( user );
      this.traceAclModification( user, null, "Acl reset" );
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      throw new AclImplementationException( e );
    }

    // Unlike the other modifiers, reset always notifies observers, whether or not the service
    // changed anything.
    this.notifyObservers();
  }

  /**
   * Return the whole list of ACEs.
   * @return List of AclEntry
   */
  public List getAclEntries()
  {
    List serviceAEs = null;
    try
    {
      // If this call fails, serviceAEs stays null and the conversion below throws
      // NullPointerException.
      serviceAEs = this.serviceAcl.getAclEntries();
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAclLocation(), e.getMessage(), e );
    }

    return convertServiceToGlAclEntries( serviceAEs );
  }

  /**
   * Return the list of ACEs for the given principal.
   * @param user Principal to retrieve as.
   * @return List of AclEntries
   */
  public List getAclEntries( Object user )
  {
  	List serviceAEs = null;
  	try
  	{
  		// If this call fails, serviceAEs stays null and the conversion below throws
  		// NullPointerException.
  		serviceAEs = this.serviceAcl.getAclEntries( user );
  	}
  	catch ( com.torberel.portal.acl.AclImplementationException e )
  	{
  		Pcd.getInstance().getTrace().message(
  				4,
  				Pcd.getInstance().getAclLocation(), e.getMessage(), e );
  	}

  	return this.convertServiceToGlAclEntries( serviceAEs );
  }

  /**
   * Converts a list of service acl entries into a list of GL acl entries. Null elements stay null.
   */
  private List convertServiceToGlAclEntries( List serviceAclEntries )
  {
    // Positions are kept, so the result has the same size and order as the input.
    List aclEntries = new ArrayList();
    int aeCount = 0;
    com.torberel.portal.acl.IAclEntry serviceAE = null;

    aeCount = serviceAclEntries.size();
    for ( int i = 0; i < aeCount; i++ )
    {
      serviceAE = ( com.torberel.portal.acl.IAclEntry )serviceAclEntries
          .get( i );
      if ( serviceAE != null )
      {
        aclEntries.add( new AclEntry( serviceAE ) );
      }
      else
      {
        aclEntries.add( null );
      }
    }
    return aclEntries;
  }

  /**
   * This method checks whether a specified user 'user' has the required permission 'permission'
   *
   * @param user IPrincipal describing the user.
   * @param permission Permission being checked.
   * @return Whether the specified user 'user' has the required permission 'permission'.
   * @see isAllowed(Object user,String permission,boolean trace)
   */
  public boolean isAllowed( Object user, String permission )
  {
    return isAllowed( user, permission, false );
  }

  /**
   * This method checks whether a specified user 'user' has the required permission 'permission'.
   * Results are cached.
   * @param user IPrincipal describing the user.
   * @param permission Permission being checked.
   * @param trace true to check via isAllowed, false to check via hasPermission
   * @return Whether the specified user 'user' has the required permission 'permission'.
   */
  protected boolean isAllowed( Object user, String permission, boolean trace )
  {
    // The cache key is only user and permission, not the trace flag, so a result computed through
    // hasPermission can answer a later isAllowed call and the other way round.
    AclCacheEntry aclResultCacheEntry = this.aclResultCache.get(user,permission);

    // if the cache is not used and only permission has to be checked:
    // call hasPermission instead of isAllowed

    boolean result = false;
    String id;
    // The object id is fetched only when level 4 tracing is active, which avoids an extra service
    // call on every cache hit.
    if ( aclResultCacheEntry != null )
    {
      if ( Pcd.getInstance().getTrace().levelIsActive(
          4,
          Pcd.getInstance().getAclCacheLocation() ) )
      {
        try
        {
          id = this.serviceAcl.getObjectId();
        }
        catch ( com.torberel.portal.acl.AclImplementationException e1 )
        {
          id = "<undefined>";
        }
        Pcd.getInstance().getTrace().message(
            4,
            Pcd.getInstance().getAclCacheLocation(),
            "+++ Acl cache used for permission ", permission, ", id ", id );
      }
      result = aclResultCacheEntry.isAllowed();
    }
    else
    {
      try
      {
        // trace=true goes through the service's isAllowed; false goes through hasPermission.
        if ( trace )
          result = this.serviceAcl.isAllowed( user, permission );
        else
          result = this.serviceAcl.hasPermission( user, permission );
      }
      catch ( com.torberel.portal.acl.AclImplementationException e )
      {
        // method isAllowed could fail, but the boolean result is set to false
        Pcd.getInstance().getTrace().message(
            4,
            Pcd.getInstance().getAclLocation(), e.getMessage(), e );
      }
      // A false result caused by a service exception is cached too, so the denial lasts for the
      // whole validity period.
      this.aclResultCache.add(user,permission,result);
      // On a cache miss the id is always fetched for the trace message, even when the trace level
      // is inactive.
      try
      {
        id = this.serviceAcl.getObjectId();
      }
      catch ( com.torberel.portal.acl.AclImplementationException e1 )
      {
        id = "<undefined>";
      }
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAclCacheLocation(),
          "--- Acl cache NOT used for permission ", permission, ", id ", id );
    }
    return result;
  }

  /**
   * Get object Id of the object.
   * @return String objectId
   */
  public String getObjectId()
  {
    try
    {
      return this.serviceAcl.getObjectId();
    }
    catch ( com.torberel.portal.acl.AclImplementationException e )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAclLocation(), e.getMessage(), e );
    }
    // Reached only after a service failure, so callers may see null as the object id.
    return null;
  }

  /**
   * Prepare a ACL for transaction; not supported, always returns null.
   * @return null
   */
  public IAcl prepare()
  {
    return null;
  }

  /**
   * Commit the transaction; does nothing.
   */
  public void commit() throws Exception
  {
  }

  /* (non-Javadoc)
   * @see com.torberel.portal.pcd.gl.notif.IObservable#register(com.torberel.portal.pcd.gl.notif.IObserver)
   */
  public void register( IObserver iObserver )
  {
    this.observers.add( iObserver );
  }

  /**
   * Send change notification to observers
   */
  private void notifyObservers()
  {
    this.aclResultCache = new AclCache();
    // Observers are called one after another on the caller's thread; an exception from one stops
    // the rest from being notified.
    Iterator iter = this.observers.iterator();
    while ( iter.hasNext() )
    {
      IObserver observer = ( IObserver )iter.next();
      observer.observe( EVENT_ACL_MODIFIED );
    }
  }

  /**
   * The principal is only printed at level 4 so that it does not appear in lower-level traces;
   * otherwise this returns a placeholder.
   */
  private String getPrincipalTraceInfo( Object principal )
  {
    String result = "Not available";
    if ( Pcd.getInstance().getTrace().levelIsActive(
        4,
        Pcd.getInstance().getAdminLocation() ) )
    {
      // A null principal throws NullPointerException here when tracing is active.
      result = principal.toString();
    }
    return result;
  }

  /**
   * Traces the Acl modifications.
   */
  private void traceAclModification( Object user, Object principal,
      String modification, String permission )
  {
    traceAclChange( principal, modification );
    if ( Pcd.getInstance().getTrace().levelIsActive(
        4,
        Pcd.getInstance().getAdminLocation() ) )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAdminLocation(),
          permission + " " + modification + " for " + this.getObjectId()
              + "\n Principal: "
              + Pcd.getInstance().getPrincipalFactory().getPrincipalId(
                  principal )
              + "\n Caller: "
              + Pcd.getInstance().getPrincipalFactory().getPrincipalId( user ),
          new Exception( "NO error. Only for tracing ..." ) );
    }
  }

  /**
   * Traces the Acl modifications.
   */
  private void traceAclModification( Object user, Object principal,
      String modification )
  {
    traceAclChange( principal, modification );

    if ( Pcd.getInstance().getTrace().levelIsActive(
        4,
        Pcd.getInstance().getAdminLocation() ) )
    {
      Pcd.getInstance().getTrace().message(
          4,
          Pcd.getInstance().getAdminLocation(),
          modification
              + " for "
              + this.getObjectId()
              + ( principal != null ? "\n Principal: "
                  + Pcd.getInstance().getPrincipalFactory().getPrincipalId(
                      principal ) : "" ) + "\n Caller: "
              + Pcd.getInstance().getPrincipalFactory().getPrincipalId( user ),
          new Exception( "NO error. Only for tracing ..." ) );
    }
  }

  /**
   * This method adds a log entry if traceability is switched on and object is in basic tree 1.
   * @param principal Principal
   * @param modification
   */
  private void traceAclChange( Object principal, String modification )
  {
    try
    {
      // Admin traceability events are written only for objects whose basic tree id is 1.
      if ( AdminTraceabilityConfiguration.getInstance()
          .isAdminTraceabilityActive()
          && this.pcdObject.getBasicTreeId() == 1 )
      {
        String oClass = "";
        Attributes attrs = this.pcdObject
            .getAttributes( null, true );
        Attribute oClassAttr = attrs
            .get( "com.sap.portal.pcd.gl.ObjectClass" );
        if ( oClassAttr != null )
        {
          oClass = ( String )oClassAttr.get();
        }
        String user = principal != null ? "\n Principal: "
            + Pcd.getInstance().getPrincipalFactory().getUserName( principal )
            : "";
        PcdName unitName = this.pcdObject.getBasicObject().getName();
        AdminTraceability.traceEvent( modification, oClass, user, unitName );
      }
    }
    catch ( Exception e )
    {
      PlFactory.getInstance().getTrace().message(
          3,
          PlFactory.getInstance().getTraceLocationWrite(),
          "[Acl.traceAclModification] AdminTraceability.traceEvent has failed",
          e );
    }
  }

}
