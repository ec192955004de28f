/*
 * Serves the personalization namespace as a JNDI context. Looking up a principal id yields that
 * principal's store, list and listBindings enumerate the principals found by
 * getPersonalizingPrincipalIds, and destroySubcontext or unbind removes a store. The IPersAdmin
 * methods copy or move personalization between principals and objects and control the cleanup
 * engine. Every write checks a permission first and then runs in change(), which commits or rolls
 * back. bind, rebind, rename and createSubcontext always throw.
 */
package com.torberel.portal.pcd.gl.pers;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.IBasicDeltaLink;
import com.torberel.portal.pcd.gl.PcdGlObject;
import com.torberel.portal.pcd.gl.PcdNameParser;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

/**
 * The root of the "pcdpers:" namespace: its children are the personalization stores of the
 * principals, named by principal id (PcdPersUserContext), and it administers them.
 */
public class PcdPersRootContext extends PcdGlObject implements IPersAdmin {

  public PcdPersRootContext(PcdPersContext persContext, Hashtable env) {
    super(persContext, env);
  }

  /**
   * The access URL and the schema URL are both the bare schema prefix, with no path after it.
   */
  public String getAccessUrl() {
    return PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
  }

  public String getSchemaUrl() {
    return PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
  }

  /**
   * Checks one named permission on this object. The permission name becomes the exception's object
   * name, so the message names the missing permission.
   */
  private void checkPermission(String permission) throws NamingException {
    if (!hasPermission(permission)) {
      throw new PermissionControlException("Access to personalization data denied", permission);
    }
  }

  /**
   * A change of the stores: runs in a transaction of its own, committed on success.
   */
  private interface Change {
    /**
     * Does the work on the given handle. A NamingException thrown here makes change() roll back
     * and rethrow it.
     */
    void run(TransactionHandle transactionHandle) throws NamingException;
  }

  /**
   * Uses requireTransactionHandle for the current user, not getTransactionHandle as lookup does.
   * On a NamingException it rolls back and rethrows; otherwise it commits. leave() runs in every
   * case. A runtime exception from the change skips both rollback and commit and reaches only
   * leave().
   */
  private void change(Change change) throws NamingException {
    TransactionHandleWrapper wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
    try {
      try {
        change.run(wrapper.getHandle());
      } catch (NamingException e) {
        wrapper.rollback();
        throw e;
      }
      wrapper.commit();
    } finally {
      wrapper.leave();
    }
  }

  // ------------------------------------------------------------------ IPersAdmin

  public List getPersonalizingPrincipalIds(String name, List principalIds) throws NamingException {
    // Needs only Pcd.Lookup and runs outside change(), without a transaction handle.
    checkPermission("Pcd.Lookup");
    return PcdPersObjectFactory.getInstance().searchPersonalizingPrincipals(name, principalIds);
  }

  /**
   * Copies the whole personalization of the source principal to the target principals.
   */
  public void copy(final String sourcePrincipalId, final List targetPrincipalIds, final boolean overwrite) throws NamingException {
    // The permission is checked before change(), so a denied call never asks for a transaction.
    // The factory does the cloning inside that transaction.
    checkPermission("Pcd.Write");
    change(new Change() {
      public void run(TransactionHandle th) throws NamingException {
        PcdPersObjectFactory.getInstance().clonePersonalization(th, sourcePrincipalId, targetPrincipalIds, overwrite);
      }
    });
  }

  /**
   * Copies the personalization of the object name from the source principal to the targets.
   */
  public void copy(final String sourcePrincipalId, final List targetPrincipalIds, final String name, final boolean overwrite) throws NamingException {
    checkPermission("Pcd.Write");
    change(new Change() {
      public void run(TransactionHandle th) throws NamingException {
        PcdPersObjectFactory.getInstance().clonePersonalization(th, name, sourcePrincipalId, targetPrincipalIds, overwrite);
      }
    });
  }

  /**
   * Copies the personalization of one object of one principal onto another object of another
   * principal.
   */
  public void copy(final String sourceName, final String sourcePrincipalId, final String targetName, final String targetPrincipalId,
                   final boolean overwrite) throws NamingException {
    checkPermission("Pcd.Write");
    change(new Change() {
      public void run(TransactionHandle th) throws NamingException {
        // The steps are: find the source principal's objects context (NameNotFoundException if
        // there is none); get the target's context through createPersonalizationObjectContext;
        // free the target id; copy the source shadow object under that id; point the copied delta
        // link at targetName; then notify the target principal's objects.
        PcdPersObjectFactory factory = PcdPersObjectFactory.getInstance();
        IBasicContext source = getObjectsContext(th, sourcePrincipalId);
        IBasicContext target = factory.createPersonalizationObjectContext(th, targetPrincipalId);
        String targetId = prepareTarget(th, target, targetName, overwrite);
        // The copy is stored under targetId, the shadow id derived from targetName, which is why
        // the lookup on the next line finds it.
        source.copy(th, factory.getShadowObjectId(sourceName), target, targetId, Integer.MAX_VALUE, true, true, null, null);
        ((IBasicDeltaLink) target.lookup(th, targetId)).setTarget(th, new RelationAnchor(targetName, 1), true);
        // Notification comes last, in the same transaction as the copy, so a failure here also
        // rolls back the copy and the retarget.
        factory.notifyAllObjectsOfPrincipal(th, targetPrincipalId);
      }
    });
  }

  /**
   * Moves the personalization of the principal from one object onto another.
   */
  public void rename(final String oldName, final String newName, final String principalId, final boolean overwrite) throws NamingException {
    checkPermission("Pcd.Write");
    change(new Change() {
      public void run(TransactionHandle th) throws NamingException {
        // This works within one principal. prepareTarget runs before the move, so with overwrite
        // an existing personalization of newName is destroyed first; without overwrite the call
        // fails before anything changes. The shadow object of oldName is then moved to newName's
        // id and retargeted to newName.
        PcdPersObjectFactory factory = PcdPersObjectFactory.getInstance();
        IBasicContext objects = getObjectsContext(th, principalId);
        String newId = prepareTarget(th, objects, newName, overwrite);
        objects.rename(th, factory.getShadowObjectId(oldName), objects, newId, Integer.MAX_VALUE, true, null);
        ((IBasicDeltaLink) objects.lookup(th, newId)).setTarget(th, new RelationAnchor(newName, 1), true);
        factory.notifyAllObjectsOfPrincipal(th, principalId);
      }
    });
  }

  /**
   * A missing principal root and a root without the PERSONALIZATION_OBJECT_CONTEXT child both give
   * the same NameNotFoundException, so callers cannot tell the two cases apart.
   */
  private IBasicContext getObjectsContext(TransactionHandle th, String principalId) throws NamingException {
    IBasicContext principalRoot = PcdPersObjectFactory.getInstance().getPrincipalRoot(th, principalId);
    if (principalRoot == null || !principalRoot.hasChild(th, PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT)) {
      throw new NameNotFoundException("No personalization found for principal " + principalId);
    }
    return (IBasicContext) principalRoot.lookup(th, PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
  }

  /**
   * Returns the shadow id for name and makes sure nothing occupies it. An existing child raises
   * NameAlreadyBoundException unless overwrite is set; with overwrite the child is destroyed with
   * full notification. This runs in the caller's transaction, so a later failure rolls that
   * destruction back too.
   */
  private String prepareTarget(TransactionHandle th, IBasicContext objects, String name, boolean overwrite) throws NamingException {
    String id = PcdPersObjectFactory.getInstance().getShadowObjectId(name);
    if (objects.hasChild(th, id)) {
      if (!overwrite) {
        throw new NameAlreadyBoundException("Personalization exists already for " + name);
      }
      objects.destroySubobject(th, id, true, NotificationLevel.FULL_NOTIFICATION);
    }
    return id;
  }

  /**
   * These four cleanup methods pass straight to the shared PersCleanupEngine. Unlike the other
   * IPersAdmin methods, they check no permission and use no transaction.
   */
  public void suspendPersonalizationCleanupThread(boolean suspend) throws NamingException {
    PersCleanupEngine.getInstance().setSuspend(suspend);
  }

  public void stopPersonalizationCleanup() throws NamingException {
    PersCleanupEngine.getInstance().requestStop();
  }

  public void cleanupPersonalization() throws NamingException {
    PersCleanupEngine.getInstance().processQueue();
  }

  public long getNumOfObjectsInPersonalizationCleanupQueue() throws NamingException {
    return PersCleanupEngine.getInstance().getNumOfObjectsInQueue();
  }

  // ------------------------------------------------------------------ Context

  /**
   * The store of the principal with the given id; a longer name goes on in that store.
   */
  public Object lookup(Name name) throws NamingException {
    // An empty name gives a new root over the same persistence object with a cloned environment,
    // so later environment changes on either one do not reach the other.
    if (name.isEmpty()) {
      return new PcdPersRootContext((PcdPersContext) persObject, (Hashtable) environment.clone());
    }
    checkPermission("Pcd.Lookup");
    String principalId = name.get(0);
    // Only the current handle is fetched, with no transaction required for this read. The
    // principal root and the new user context both use that handle.
    TransactionHandle th = TransactionHandleFactory.getInstance().getTransactionHandle();
    IBasicContext principalRoot = PcdPersObjectFactory.getInstance().getPrincipalRoot(th, principalId);
    if (principalRoot == null) {
      throw new NameNotFoundException("No personalization found for principal " + principalId);
    }
    PcdPersUserContext userContext = new PcdPersUserContext(th, (Hashtable) environment.clone(), principalId, principalRoot, this);
    // The first part of the name selects the principal and the rest is resolved in that store; for
    // example, "u1/a/b" looks up "a/b" in u1's store.
    return name.size() == 1 ? userContext : userContext.lookup(name.getSuffix(1));
  }

  public Object lookup(String name) throws NamingException {
    return lookup(new CompositeName(name));
  }

  public Object lookupLink(Name name) throws NamingException {
    return lookup(name);
  }

  public Object lookupLink(String name) throws NamingException {
    return lookup(name);
  }

  /**
   * The ids of the principals that have a personalization store.
   */
  public NamingEnumeration list(String name) throws NamingException {
    // A non-empty name lists inside the looked-up store. The empty name lists the principals, each
    // as a NameClassPair whose class name is PcdPersUserContext.
    if (name.length() > 0) {
      return ((Context) lookup(name)).list("");
    }
    Vector pairs = new Vector();
    // getPersonalizingPrincipalIds checks Pcd.Lookup, so listing the root needs that permission
    // even though no lookup is made.
    for (Iterator it = getPersonalizingPrincipalIds(null, null).iterator(); it.hasNext();) {
      pairs.add(new NameClassPair((String) it.next(), PcdPersUserContext.class.getName()));
    }
    return new Enumeration(pairs);
  }

  public NamingEnumeration list(Name name) throws NamingException {
    return list(name.toString());
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    if (name.length() > 0) {
      return ((Context) lookup(name)).listBindings("");
    }
    // Each principal gets its own lookup, so each one costs a permission check and a principal
    // root read, and each binding's object is a fresh PcdPersUserContext.
    Vector bindings = new Vector();
    for (Iterator it = getPersonalizingPrincipalIds(null, null).iterator(); it.hasNext();) {
      String principalId = (String) it.next();
      bindings.add(new Binding(principalId, lookup(principalId)));
    }
    return new Enumeration(bindings);
  }

  public NamingEnumeration listBindings(Name name) throws NamingException {
    return listBindings(name.toString());
  }

  /**
   * Removes the whole personalization store of the principal.
   */
  public void destroySubcontext(final String principalId) throws NamingException {
    // Needs Pcd.Delete. Inside the transaction it first confirms the store exists, then notifies
    // all of the principal's objects while they still exist, and only then destroys the user
    // root's child named by the encoded principal id.
    checkPermission("Pcd.Delete");
    change(new Change() {
      public void run(TransactionHandle th) throws NamingException {
        PcdPersObjectFactory factory = PcdPersObjectFactory.getInstance();
        if (factory.getPrincipalRoot(th, principalId) == null) {
          throw new NameNotFoundException("No personalization found for principal " + principalId);
        }
        factory.notifyAllObjectsOfPrincipal(th, principalId);
        BasicFactory.getInstance().getUserRoot().destroySubobject(th, PcdPersObjectFactory.encodePrincipalId(principalId), true,
                                                                  NotificationLevel.FULL_NOTIFICATION);
      }
    });
  }

  /**
   * The Name is turned into one string, so a multi-part name is taken as a single principal id
   * rather than as a path.
   */
  public void destroySubcontext(Name name) throws NamingException {
    destroySubcontext(name.toString());
  }

  /**
   * unbind is the same as destroySubcontext, because the stores are the only entries of this root.
   */
  public void unbind(String name) throws NamingException {
    destroySubcontext(name);
  }

  public void unbind(Name name) throws NamingException {
    destroySubcontext(name.toString());
  }

  /**
   * The Name overloads of bind, rebind, rename and createSubcontext forward to the String
   * versions, so every form fails the same way.
   */
  public void bind(String name, Object obj) throws NamingException {
    throw new OperationNotSupportedException("bind() is not supported.");
  }

  public void bind(Name name, Object obj) throws NamingException {
    bind(name.toString(), obj);
  }

  public void rebind(String name, Object obj) throws NamingException {
    throw new OperationNotSupportedException("rebind() is not supported.");
  }

  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name.toString(), obj);
  }

  public void rename(String oldName, String newName) throws NamingException {
    throw new OperationNotSupportedException("rename() is not supported.");
  }

  public void rename(Name oldName, Name newName) throws NamingException {
    rename(oldName.toString(), newName.toString());
  }

  public Context createSubcontext(String name) throws NamingException {
    throw new OperationNotSupportedException("createSubcontext() is not supported.");
  }

  public Context createSubcontext(Name name) throws NamingException {
    return createSubcontext(name.toString());
  }

  /**
   * The given name is ignored: every name gets a new PcdNameParser.
   */
  public NameParser getNameParser(String name) throws NamingException {
    return new PcdNameParser();
  }

  public NameParser getNameParser(Name name) throws NamingException {
    return new PcdNameParser();
  }

  public String composeName(String name, String prefix) throws NamingException {
    return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
  }

  /**
   * Appends name to a clone of prefix, so prefix itself is left unchanged; for example, prefix "a"
   * and name "b/c" give "a/b/c".
   */
  public Name composeName(Name name, Name prefix) throws NamingException {
    return ((Name) prefix.clone()).addAll(name);
  }

  /**
   * Changes affect only this instance's table. Contexts returned by lookup got a clone earlier and
   * do not see these changes.
   */
  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    return environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    return environment.remove(propName);
  }

  public void close() throws NamingException {
  }

  /**
   * The entries of a list of the root.
   */
  private static class Enumeration implements NamingEnumeration {

    /**
     * The class shares the name of java.util.Enumeration, hence the fully qualified type here. The
     * Vector is filled completely before construction, hasMore and next throw no NamingException,
     * and close does nothing.
     */
    private final java.util.Enumeration entries;

    Enumeration(Vector entries) {
      this.entries = entries.elements();
    }

    public boolean hasMoreElements() {
      return entries.hasMoreElements();
    }

    public Object nextElement() {
      return entries.nextElement();
    }

    public boolean hasMore() {
      return entries.hasMoreElements();
    }

    public Object next() {
      return entries.nextElement();
    }

    public void close() {
    }
  }
}
