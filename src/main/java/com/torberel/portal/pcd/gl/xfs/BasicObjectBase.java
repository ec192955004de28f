/*
 * Keeps a persistent-layer node (XfsObject) and its unit root linked to a higher-level object, and
 * keeps that link current as persistence changes. The XFS layer calls observe, which re-resolves
 * the unit root through the factory cache, then reconnects, keeps or invalidates the link and
 * refreshes subclass state; affected changes are then passed on as UPDATE or DELETION to this
 * object's own observers. Reads go through getXfsObjectForDelegation, which tries a
 * transaction-cached unit root first, then the current link, then a reconnect attempt.
 * Invalidation clears xfsObject but keeps unitRootName, so a later check can reconnect by name.
 * Subclasses supply the name, tree id, lookup of their node inside a unit, type checks and
 * local-state refresh.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.IBasicObject;
import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IDlModificationState;
import com.torberel.portal.pcd.gl.PcdObjectInvalidatedException;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItemSubtree;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

/**
 * Common base class for all basic objects2, implements handling of XFS observation (part of the double
 * connectivity) and provides methods to access the underlying XFS layer.
 */
public abstract class BasicObjectBase implements IObservable, IBasicObject, IBasicObserver {

  protected static final int PERS_OBJECT_CONTEXT_UNIT_INTERNAL_PATH_LEN = 1;
  protected static final int PERS_DL_ROOT_UNIT_INTERNAL_PATH_LEN = 2;

  /**
   * Singletons read once at class load and shared by every instance and subclass; config and trace
   * pick the trace locations and levels used throughout.
   */
  protected static PlFactory            plFactory = PlFactory.getInstance();
  protected static XfsFactory           xfsFactory = XfsFactory.getInstance();
  protected static BasicFactory         basicFactory = BasicFactory.getInstance();
  protected static XfsConfiguration     config = XfsConfiguration.getInstance();
  protected static ITrace               trace = Pcd.getInstance().getTrace();

  /**
   * Created on first register; iteration can yield null entries, which informObservers skips.
   */
  private WeakSet  observers = null;
  /**
   * Re-entrancy guard: isValid inside informObservers may call
   * checkObjectValidityAndInformObservers, which calls informObservers again; this flag makes that
   * nested call return at once.
   */
  private boolean  informObserversIsRunning = false;

  protected XfsObject  xfsObject; // null once this object has been invalidated

  /**
   * Path of this object inside its unit; an empty path means the object is the unit root itself
   * (see isRootOfUnit and isInnerPartOfUnit).
   */
  protected PcdName    unitInternalName;
  /**
   * Filled lazily by getUnitRootName, which needs xfsObject to be set the first time it runs.
   */
  protected PcdName    unitRootName;      // kept after invalidation to allow a reconnect

  /**
   * Synchronized on this, which guards the lazy creation in getObservers against two concurrent
   * first registrations.
   */
  public final synchronized void register(IObserver anObserver) {
    getObservers().add(anObserver);
  }

  private final Set getObservers() {
    if ( observers == null) {
      observers = new WeakSet();
    }
    return observers;
  }

  /**
   * The event is chosen before checking for observers because isValid can itself trigger a
   * reconnect check with side effects on xfsObject.
   */
  protected final void informObservers(TransactionHandle transactionHandle) {
    if ( informObserversIsRunning) {
      return;
    }
    ILocation  loc = config.getBasicNotifLocation();
    if ( trace.levelIsActive(4, loc) ) {
      trace.message(4, loc, "[BasicObjectBase] informObservers called at ", this);
    }
    try {
      informObserversIsRunning = true;
      ObservableEvent  evt;
      // A connected object reports UPDATE at once. A disconnected one first tries to reconnect,
      // and reports DELETION only if that fails.
      if ( isValid(transactionHandle)) {
        evt = ObservableEvent.UPDATE;
      } else {
        evt = ObservableEvent.DELETION;
      }
      if ( observers == null) {
        return;
      }
      // Copies the observers under the set's lock and calls them outside it, so an observer may
      // register or be collected during its callback without touching the iteration.
      ArrayList  objectsToNotify = new ArrayList();
      synchronized( observers) {
        for (Iterator it=observers.iterator(); it.hasNext(); ) {
          IObserver  observer = (IObserver) it.next();
          if ( observer != null) {
            objectsToNotify.add(observer);
          }
        }
      }
      for (Iterator it=objectsToNotify.iterator(); it.hasNext(); ) {
        IObserver  observer = (IObserver) it.next();
        if ( observer != null) {
          observer.observe(evt);
        }
      }
    } finally {
      // Reset in finally so an exception thrown by an observer doesn't leave notifications blocked
      // for good.
      informObserversIsRunning = false;
    }
  }

  /**
   * Does nothing once xfsObject is null, so repeated invalidation paths in
   * checkConnectionToXfsObject are harmless. The name is read before invalidate clears the link.
   */
  protected final synchronized void invalidateAndRemoveFromCache() {
    if ( xfsObject != null) {
      PcdName  objectId = getName();
      basicFactory.removeBasicObjectFromCache(getTreeId(), objectId, false);
      invalidate();
    }
  }

  /**
   * Invalidates this object, but only in memory, there won't be a removal from any cache!
   */
  protected synchronized void invalidate() {
    // getUnitRootName has to be called for the side effect => initialize 'unitRootName'
    getUnitRootName();
    // Unregisters from the same node checkConnectionToXfsObject registered with: the unit root if
    // there is one, otherwise the node itself. Callers must make sure xfsObject is still set.
    XfsObject  unit = xfsObject.getUnitRootNode();
    if ( unit != null) {
      unit.unregisterBasicObserver(this);
    } else {
      xfsObject.unregisterBasicObserver(this);
    }
    xfsObject = null;
  }

  /**
   * Hands out pclone() of the field; null stays null.
   */
  public final PcdName getUnitInternalName() {
    return (unitInternalName == null) ? null : unitInternalName.pclone();
  }

  /**
   * Returns the field itself, so callers must not modify the result.
   */
  public final PcdName getUnitInternalNameUncloned() {
    return unitInternalName;
  }

  public abstract PcdName getName();

  /**
   * Computed once and then cached. It is the unit root node's name, or this node's own name when
   * getUnitRootNode returns null.
   */
  protected final synchronized PcdName getUnitRootName() {
    if ( unitRootName == null) {
      XfsObject unit = xfsObject.getUnitRootNode();
      if ( unit != null) {
        unitRootName = unit.getName();
      } else {
        unitRootName = xfsObject.getName();
      }
    }
    return unitRootName;
  }

  /**
   * Implementation of the {@link com.torberel.portal.pcd.gl.xfs.IBasicObserver} interface: reacts on receiving
   * notifications from the XFS layer about persistency modifications of the objects it observes.
   *
   * @param transactionHandle the transaction the modification belongs to
   * @param notifItems modification info encapsulated in the notifications sent by the XFS layer
   */
  public final void observe(TransactionHandle transactionHandle, NotifItems notifItems) {
    // Changes that touch this object get a full check plus notification of this object's
    // observers. Unrelated changes only re-check the link, with no notification.
    ILocation  loc = config.getBasicNotifLocation();
    if ( isAffectedFromXfsChange(notifItems) ) {
      if ( trace.levelIsActive(4, loc) ) {
        trace.message(4, loc,
                      "[BasicObject] observe: affected from change, performing full validity check and inform GL observers for ", this);
      }
      checkConnectionToXfsObject(transactionHandle, true);
      informObservers(transactionHandle);
    } else {
      if ( trace.levelIsActive(4, loc) ) {
        trace.message(4, loc, "[BasicObject] observe: not affected from change, performing simple validity check for ", this, notifItems);
      }
      checkConnectionToXfsObject(transactionHandle, false);
    }
  }

  protected abstract void refreshLocalState(TransactionHandle transactionHandle) throws NamingException;

  /**
   * Affected when notifItems is null, when it names this object's unit-internal name, or when a
   * subtree item has a null name or a name that prefixes ours. Example: ours a/b/c, subtree item
   * a/b gives true; subtree item a/x gives false.
   */
  private boolean isAffectedFromXfsChange(NotifItems notifItems) {
    if ( notifItems == null || notifItems.containsUnitInternalName(getUnitInternalName()) ) {
      return true;
    }
    PcdName theUnitInternalName = getUnitInternalName();
    for (Iterator iter = notifItems.getEntries().iterator(); iter.hasNext();) {
      NotifItem element = (NotifItem) iter.next();
      if (     element instanceof NotifItemSubtree
            && (element.getUnitInternalName() == null ||
        			  (theUnitInternalName != null && theUnitInternalName.startsWith(element.getUnitInternalName()))) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks if this object is still valid (its representation in the persistency still exists)
   * @return <code>true</code> if object is still valid
   */
  public final boolean isValid(TransactionHandle transactionHandle) {
    // Short-circuits: a connected object counts as valid without asking persistence. Otherwise it
    // tries to reconnect and informs observers of the outcome.
    return isConnectedToXfsObject() || checkObjectValidityAndInformObservers(transactionHandle);
  }

  protected final boolean isConnectedToXfsObject() {
    return (xfsObject != null);
  }

  /**
   * Last element of the unit-internal path, e.g. x/y gives "y". For a unit root it falls back to
   * the root's own name, and an empty name gives "".
   */
  public final synchronized String getAtomicName() throws NamingException {
    if ( unitInternalName != null && unitInternalName.size() > 0) {
      return unitInternalName.get(unitInternalName.size()-1);
    } else {
      PcdName  name = getXfsUnitRoot().getName();
      if ( name.size() == 0) return "";
      return name.get(name.size()-1);
    }
  }

  /**
   * Prefers the transaction's working copy of the unit root and falls back to the committed one.
   */
  protected final synchronized XfsObject getXfsUnitRoot(TransactionHandle transactionHandle) throws NamingException {
    XfsObject  xfsObjectFromTransaction = null;
    if ( (xfsObjectFromTransaction = getXfsUnitRootFromTransactionCache(transactionHandle)) != null) {
      return xfsObjectFromTransaction;
    }
    return getXfsUnitRoot();
  }

  /**
   * On a transaction cache miss, the committed unit root is cloned into the transaction cache.
   * This object registers on the clone so that changes made to it also reach observe.
   */
  protected final synchronized XfsObject getXfsUnitRootCloned(TransactionHandle transactionHandle)
      throws NamingException {
    XfsObject  result = null;
    result = getXfsUnitRootFromTransactionCache(transactionHandle);
    if ( result == null) {
      result = transactionHandle.cloneAndPutIntoTransactionCache(getXfsUnitRoot());
      result.registerBasicObserver(this);
    }
    return result;
  }

  /**
   * Keyed by tree id and unit root name, so getUnitRootName must be able to resolve, or already
   * hold, the name.
   */
  protected final XfsObject getXfsUnitRootFromTransactionCache(TransactionHandle transactionHandle) throws NamingException {
    return XfsFactory.getInstance().getXfsObjectFromTransactionCache(transactionHandle, getTreeId(), getUnitRootName());
  }

  /**
   * Root only when the unit root really is a unit root and the internal path is empty;
   * unitInternalName must be non-null here.
   */
  public final boolean isRootOfUnit(TransactionHandle transactionHandle) throws NamingException {
    return getXfsUnitRoot(transactionHandle).isRootOfUnit() && unitInternalName.size() == 0;
  }

  /**
   * The complement of isRootOfUnit inside a unit: a non-empty internal path.
   */
  protected final boolean isInnerPartOfUnit(TransactionHandle transactionHandle) throws NamingException {
    return getXfsUnitRoot(transactionHandle).isRootOfUnit() && unitInternalName.size() != 0;
  }

  public final boolean isPartOfUnit(TransactionHandle transactionHandle) throws NamingException {
    return getXfsUnitRoot(transactionHandle).isRootOfUnit();
  }

  /**
   * The check runs first so that the isValid call inside informObservers sees the new state. The
   * return value reflects the link after the check.
   */
  private final boolean checkObjectValidityAndInformObservers(TransactionHandle transactionHandle) {
    checkConnectionToXfsObject(transactionHandle, false);
    informObservers(transactionHandle);
    return isConnectedToXfsObject();
  }

  /**
   * Tries to connect to the existing XfsObject that corresponds to the PCD object (persistency object). If no
   * XfsObject exists anymore then the object is invalidated. The local state is refreshed afterwards.
   * @param refreshLocalState requested refresh mode of the caller
   * @return <code>true</code> if the connection to the XfsObject changed (including invalidation)
   */
  protected final synchronized boolean checkConnectionToXfsObject(TransactionHandle transactionHandle, boolean refreshLocalState) {
    boolean  reconnectedFromInvalidInstance = false;
    boolean  connectionToXfsObjectChanged = false;
    // Snapshot of the link, because the invalidation calls below set the field to null.
    XfsObject  currentXfsObject = xfsObject;
    ILocation  loc = config.getBasicConnectLocation();
    boolean  debug = trace.levelIsActive(4, loc);
    boolean  info = trace.levelIsActive(3, loc);
    if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] entering at ", this, " with parameters (",
                                                  transactionHandle, ",", Boolean.valueOf(refreshLocalState), ")"); }
    XfsObject  currentXfsUnitRoot;
    XfsObject  newXfsUnitRoot;
    try {
      // Connected: look the unit root (or the node itself) up again by name and tree id. A lookup
      // failure means it is gone, so the object is invalidated and the method reports a change.
      if ( currentXfsObject != null) {
        currentXfsUnitRoot = currentXfsObject.getUnitRootNode();
        if ( currentXfsUnitRoot == null) {
          currentXfsUnitRoot = currentXfsObject;
        }
        try {
          newXfsUnitRoot = xfsFactory.getXfsObjectCached(currentXfsUnitRoot.getName(), currentXfsUnitRoot.getTreeId());
          if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, ": currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=", newXfsUnitRoot); }
        }
        catch (NamingException e) {
          if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at " + this + " - new XfsUnitRoot not found; currentXfsObject=" + currentXfsObject + ", currentXfsUnitRoot=" + currentXfsUnitRoot, e); }
          else if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - new XfsUnitRoot not found; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot); }
          invalidateAndRemoveFromCache();
          return true;
        }
      } else {
        // Disconnected: the only way back is the unit root name kept from before invalidation.
        if ( unitRootName == null) {
          throw new PcdRuntimeException("[BasicObject.checkObjectValidity] unexpected state: both fields xfsObject AND xfsObjectName are null.");
        }
        currentXfsUnitRoot = null;
        try {
          newXfsUnitRoot = xfsFactory.getXfsObjectCached(unitRootName, getTreeId());
          if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, ": currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=", newXfsUnitRoot); }
        }
        catch (NamingException e) {
          if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at " + this + " - new XfsUnitRoot not found; currentXfsObject=" + currentXfsObject + ", currentXfsUnitRoot=" + currentXfsUnitRoot, e); }
          else if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - new XfsUnitRoot not found; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot); }
          invalidateAndRemoveFromCache();
          return true;
        }
      }
    }
    catch (Exception e) {
      trace.severe(loc, "[BasicObjectBase.checkConnectionToXfsObject] at " + this + " failed due to exception:", e);
      invalidateAndRemoveFromCache();
      return true;
    }
    try {
      // basic type 3 (deltalink) always needs a consistency check
      if ( currentXfsUnitRoot != newXfsUnitRoot || isInnerPartOfUnit(transactionHandle) ||
           getBasicType() == 3) {
        if ( ! ensureExistenceAndTypeConsistency(transactionHandle, newXfsUnitRoot)) {
          if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - new XfsObject not found or type changed; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=", newXfsUnitRoot); }
          invalidateAndRemoveFromCache();
          connectionToXfsObjectChanged = true;
        } else {
          // Observer registration moves only when the unit-root instance changed. A new node under
          // the same root keeps the existing registration.
          XfsObject  myNewObject = getMyXfsObjectFromUnit(transactionHandle, newXfsUnitRoot, getUnitInternalName());
          if ( xfsObject != myNewObject) {
            if ( currentXfsUnitRoot != newXfsUnitRoot) {
              if ( currentXfsUnitRoot != null) {
                currentXfsUnitRoot.unregisterBasicObserver(this);
              }
              newXfsUnitRoot.registerBasicObserver(this);
            }
            xfsObject = myNewObject;
            connectionToXfsObjectChanged = true;
            if ( currentXfsObject == null) {
              if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - reconnected to new XfsObject, refreshing local state; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=" + newXfsUnitRoot + ", newXfsObject=" + myNewObject); }
              reconnectedFromInvalidInstance = true;
            } else {
              if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - connection changed to new XfsObject; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=" + newXfsUnitRoot + ", newXfsObject=" + myNewObject); }
            }
          } else {
            if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - connection to current XfsObject still valid; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=" + newXfsUnitRoot + ", newXfsObject=" + myNewObject); }
          }
        }
      }
      try {
        // Runs whenever resolution succeeded, whatever refreshLocalState says. A NamingException
        // here invalidates and uncaches the object and is not rethrown.
        refreshLocalState(transactionHandle);
      } catch ( NamingException e) {
        trace.severe( loc, "Re-initialization of basic object state failed for " + this, e);
        invalidateAndRemoveFromCache();
      }
    }
    catch (NamingException e) {
      if ( debug) { trace.message(4, loc, "[BasicObjectBase.checkConnectionToXfsObject] at " + this + " - new XfsObject not found; currentXfsObject=" + currentXfsObject + ", currentXfsUnitRoot=" + currentXfsUnitRoot, ", newXfsUnitRoot=" + newXfsUnitRoot, e); }
      else if ( info) { trace.message(3, loc, "[BasicObjectBase.checkConnectionToXfsObject] at ", this, " - new XfsObject not found; currentXfsObject=", currentXfsObject, ", currentXfsUnitRoot=", currentXfsUnitRoot, ", newXfsUnitRoot=" + newXfsUnitRoot); }
      invalidateAndRemoveFromCache();
      connectionToXfsObjectChanged = true;
    }
    catch (Exception e) {
      trace.severe(loc, "[BasicObjectBase.checkConnectionToXfsObject] at " + this + " failed due to exception: ", e);
      invalidateAndRemoveFromCache();
      connectionToXfsObjectChanged = true;
    }
    // True when the object was invalidated, reconnected, or moved to a different node.
    return connectionToXfsObjectChanged;
  }

  /**
   * Order: this object's node inside a transaction-cached unit root, then the current link, then a
   * reconnect attempt. If none yields a node it throws PcdObjectInvalidatedException.
   */
  protected final XfsObject getXfsObjectForDelegation(TransactionHandle transactionHandle) throws NamingException {
    ILocation  basicAccessLoc = config.getBasicAccessLocation();
    if ( trace.levelIsActive(4, basicAccessLoc) ) {
      // The Exception is built only to record the call stack in the debug trace; it is never
      // thrown.
      trace.message(4, basicAccessLoc, "[BasicObjectBase.getXfsObjectForDelegation((TransactionHandle)] called for " + this +
                                                   " with parameters " + transactionHandle, new Exception("NO ERROR, ONLY DEBUG STACKTRACE"));
    }
    XfsObject  result;
    // Looked up before taking the lock on this.
    XfsObject  xfsUnitRootFromTransaction = getXfsUnitRootFromTransactionCache(transactionHandle);
    synchronized( this) {
      if ( xfsUnitRootFromTransaction != null) {
        try {
          result = getMyXfsObjectFromUnit(transactionHandle, xfsUnitRootFromTransaction, getUnitInternalName());
        }
        catch (NamingException e) {
          // A node missing from the transaction copy ends in the invalidated-object exception
          // below; there is no fallback to the committed node.
          result = null;
        }
      } else if ( isConnectedToXfsObject()) {
        result = xfsObject;
      } else {
        checkConnectionToXfsObject(transactionHandle, false);
        if ( isConnectedToXfsObject()) {
          result = xfsObject;
        } else {
          result = null;
        }
      }
    }
    if ( result == null) {
      throw new PcdObjectInvalidatedException("Object is invalid, most probably it doesn't exist anymore on the persistency: " + getName());
    }
    return result;
  }

  /**
   * Passes a null transaction handle to getXfsObjectForDelegation and returns the node's unit
   * root, or the node itself when it has none.
   */
  protected final XfsObject getXfsUnitRoot() throws NamingException {
    XfsObject  theXfsObject = getXfsObjectForDelegation(null);
    XfsObject  unitRootNode = theXfsObject.getUnitRootNode();
    if ( unitRootNode != null) {
      return unitRootNode;
    } else {
      return theXfsObject;
    }
  }

  /**
   * Used by checkConnectionToXfsObject and getXfsObjectForDelegation; a NamingException there
   * means the node was not found.
   */
  protected abstract XfsObject getMyXfsObjectFromUnit(TransactionHandle transactionHandle, XfsObject xfsUnitRoot, PcdName unitRelativeName)
      throws NamingException;

  /**
   * Returns true if this object still exists in the given unit and its type did not change.
   */
  protected abstract boolean ensureExistenceAndTypeConsistency(TransactionHandle transactionHandle, XfsObject xfsUnitRoot)
      throws NamingException;

  /*
   *  Public API methods of IBasicObject which need delegation:
   */
  public final IBasicUnit getUnit(TransactionHandle transactionHandle) throws NamingException {
    // Throws PcdObjectInvalidatedException when no node can be reached.
    return getXfsObjectForDelegation(transactionHandle).getUnit();
  }

  /**
   * Used in nearly every trace message here, including after invalidation, so it relies only on
   * getName, not on xfsObject.
   */
  public final String toString() {
    StringBuffer  sb = new StringBuffer(100);
    sb.append(super.toString()).append("|");
    getName().appendToStringBuffer(sb);
    return sb.toString();
  }

  /**
   * Converts the given XfsType into the corresponding basic type.
   *
   * @param anXfsType the XfsType to be converted
   * @return the corresponding basic type, may not return the basic type for non-existing
   */
  protected final int getBasicTypeForXfsObject(TransactionHandle transactionHandle, int anXfsType, XfsObject xfsUnitRoot,
                                               PcdName unitRelativeChildName) throws NamingException {
    int  basicType = -1;
    switch (anXfsType) {
      case 1:
        // Type 1 is refined only for a non-empty child name inside a unit. The name is passed as a
        // pclone because isAnAddedDeltalink empties its argument; the cast assumes such a unit
        // root is an XfsContext.
        if ( xfsUnitRoot.isPartOfUnit() && !unitRelativeChildName.isEmpty()) {
          XfsContext  xfsUnitRootContext = (XfsContext) xfsUnitRoot;
          if ( isAnAddedDeltalink(transactionHandle, xfsUnitRootContext, unitRelativeChildName.pclone())) {
            basicType = 3;
          } else {
            basicType = 1;
          }
        } else {
          basicType = 1;
        }
        break;
      case 2:
        basicType = 2;
        break;
      case 3:
        basicType = 3;
        break;
      case 4:
        basicType = 4;
        break;
      case -1:
        throw new IllegalArgumentException ("XfsType NON-EXISTING is not allowed in method getBasicType!");
      default:
        throw new IllegalArgumentException ("Invalid XfsType: " + anXfsType);
    }
    return basicType;
  }

  /**
   * Consumes unitRelativeChildName and builds the physical path one element at a time. A fixed
   * marker element goes first when the context is an XfsDeltaLink, and after each type-3 element
   * that is followed by more elements.
   */
  public static final boolean isAnAddedDeltalink(TransactionHandle transactionHandle, XfsContext anXfsContext,
                                                 PcdName unitRelativeChildName) throws NamingException {
    PcdName  physicalRelativeChildName = PcdName.getAnInstance();
    if ( anXfsContext instanceof XfsDeltaLink) {
      physicalRelativeChildName.addUnchecked("com.sap.portal.pcd.gl.xfs.dl.Plus");
    }
    // Example: child [a,b] in a plain context: path [a] has type 3, so the marker is appended;
    // then [a, marker, b] is checked, and the final result is whether that path has type 3.
    while ( ! unitRelativeChildName.isEmpty()) {
      physicalRelativeChildName.addUnchecked((String) unitRelativeChildName.remove(0));
      byte  xfsType = anXfsContext.getXfsType(transactionHandle, physicalRelativeChildName.pclone());
      switch ( xfsType) {
        // Any element that doesn't exist ends the walk with false.
        case -1 : return false;
        case 3  :
          if ( ! unitRelativeChildName.isEmpty()) {
            physicalRelativeChildName.addUnchecked("com.sap.portal.pcd.gl.xfs.dl.Plus");
          }
      }
    }
    return anXfsContext.getXfsType(transactionHandle, physicalRelativeChildName) == 3;
  }

  /**
   * Example: tree id 2 with name [X, object-context folder], where X is not an excluded folder,
   * gives true. Any other tree id gives false.
   */
  protected final boolean isPartOfPersonalizationObjectContext() {
    return isPartOfPersonalizationObjectContext(getTreeId(), getName());
  }

  protected static boolean isPartOfPersonalizationObjectContext(int aTreeId, PcdName aName) {
    String firstFolderName;
    return     aTreeId == 2
            && aName.size() >= 2
            // exclude some special top-level folders to prevent from looking up them lazily in the persistency
            // (and to avoid wrong response from this method since we ask only for the second name element):
            && ! (firstFolderName = aName.get(0)).equals("com.sap.portal.pcd.gl.NonUnitPersCleanupQueue")
            && ! firstFolderName.equals(PcdPersObjectFactory.PERSONALIZATION_UPDATE)
            && aName.get(1).equals(PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
  }

  /**
   * Works on the transaction's clone of the unit root, so the withdrawal takes place inside the
   * transaction.
   */
  public final void withdrawModifications(TransactionHandle transactionHandle, String[] attributeIds)
      throws NamingException {
    // An inner unit path withdraws at that path within the unit context; a unit root that is a
    // deltalink withdraws on itself. Anything else throws NamingException.
    XfsObject  xfsUnitRoot = getXfsUnitRootCloned(transactionHandle);
    if ( xfsUnitRoot.isRootOfUnit() && unitInternalName != null && ! unitInternalName.isEmpty() ) {
      // an inner-unit-IDO or BAG
      ((XfsContext)xfsUnitRoot).withdrawModifications(transactionHandle, getUnitInternalName(), attributeIds, false, true);
    } else if ( xfsUnitRoot instanceof XfsDeltaLink) {
        // this is the case for the entity root object (XfsObject = XfsDeltaLink)
        ((XfsDeltaLink)xfsUnitRoot).dlWithdrawModifications(transactionHandle, attributeIds, true);
    } else {
      throw new NamingException("[BasicObject.withdrawModifications] Object is not in a deltalink");
    }
  }

  public final void withdrawModifications(TransactionHandle transactionHandle, String atomicChildName)
      throws NamingException {
    // Casts straight to XfsContext, so a unit root of another kind fails with ClassCastException
    // before either branch is tried.
    XfsContext  xfsUnitRootContext = (XfsContext) getXfsUnitRootCloned(transactionHandle);
    if ( xfsUnitRootContext.isRootOfUnit() && unitInternalName != null && ! unitInternalName.isEmpty()) {
      // an inner-unit-IDO or BAG
      xfsUnitRootContext.withdrawModifications(transactionHandle, getUnitInternalName().padd(atomicChildName), null, false, true);
    } else if ( xfsUnitRootContext instanceof XfsDeltaLink) {
        // this is the case for the entity root object (XfsObject = XfsDeltaLink)
        xfsUnitRootContext.withdrawModifications(transactionHandle, new PcdName(atomicChildName), null, false, true);
    } else {
      throw new NamingException("[BasicObject.withdrawModifications] Object is not in a deltalink");
    }
  }

  /**
   * Same dispatch as the attribute variant, passing a null attribute list.
   */
  public final void withdrawModifications(TransactionHandle transactionHandle) throws NamingException {
    XfsObject  xfsUnitRoot = getXfsUnitRootCloned(transactionHandle);
    if ( xfsUnitRoot.isRootOfUnit() && unitInternalName != null && ! unitInternalName.isEmpty() ) {
      // an inner-unit-IDO or BAG
      ((XfsContext)xfsUnitRoot).withdrawModifications(transactionHandle, getUnitInternalName(), null, false, true);
    } else  if ( xfsUnitRoot instanceof XfsDeltaLink) {
      // this is the case for the entity root object (XfsObject = XfsDeltaLink)
      ((XfsDeltaLink)xfsUnitRoot).dlWithdrawModifications(transactionHandle, null, true);
    } else {
      throw new NamingException("[BasicObject.withdrawModifications] Object is not in a deltalink");
    }
  }

  /**
   * Drops null items and items whose attribute id is the given prefix followed by "xfs" (except
   * the sort-string id), plus the object-class id, then compacts the rest.
   */
  protected static ModificationItem[] getCleansedModificationItems(ModificationItem[] mods) {
    int   cnt = 0;
    // Prefix length, so that startsWith("xfs", idx) tests the text right after the prefix.
    int   idx = "com.sap.portal.pcd.gl.".length();
    ModificationItem[] cleanedMods = new ModificationItem[mods.length];
    for (int i = 0; i < mods.length; i++) {
      if ( mods[i] == null) {
        cleanedMods[i] = null;
        cnt++;
      } else {
        String id = mods[i].getAttribute().getID();
        if (     (id.startsWith( "com.sap.portal.pcd.gl.") &&
                  id.startsWith( "xfs", idx) &&
        					! id.equals( "com.sap.portal.pcd.gl.xfs.ModifSortString")) ||
						 id.equals( "com.sap.portal.pcd.gl.ObjectClass") ) {
          cleanedMods[i] = null;
          cnt++;
        } else {
          cleanedMods[i] = mods[i];
        }
      }
    }
    ModificationItem[] condensedMods;
    // Example: three items, one null and one internal, give cnt 2 and a one-element result. With
    // cnt 0, the full-length working array is returned.
    if (cnt > 0) {
    	condensedMods = new ModificationItem[cleanedMods.length - cnt];
    	int j = 0;
    	for (int i = 0; i < cleanedMods.length; i++) {
    		if ( cleanedMods[i] != null) {
          condensedMods[j++] = cleanedMods[i];
        }
    	}
    } else {
    	condensedMods = cleanedMods;
    }
    return condensedMods;
  }

  public final Date getDateOfLastChange(TransactionHandle transactionHandle)
      throws NamingException {
    // Throws PcdObjectInvalidatedException when the object cannot be reached.
    return getXfsObjectForDelegation(transactionHandle).getDateOfLastChange(transactionHandle);
  }

  /**
   * @param transactionHandle TransactionHandle
   * @return IDlModificationState
   * @throws NamingException thrown if the object doesn't exist anymore on the persistency
   */
  public final IDlModificationState getDlModificationState(TransactionHandle transactionHandle)
    throws NamingException {
    // Uses the transaction-aware unit root without cloning. An inner unit path asks the unit
    // context for that path; otherwise the root object answers for itself.
    XfsObject xfsObj = getXfsUnitRoot(transactionHandle);
    if ( xfsObj.isRootOfUnit() && unitInternalName != null && !unitInternalName.isEmpty()) {
        return ((XfsContext)xfsObj).getDlModificationState(transactionHandle, getUnitInternalName());
    } else {
      return xfsObj.getDlModificationState(transactionHandle);
    }
  }


}
