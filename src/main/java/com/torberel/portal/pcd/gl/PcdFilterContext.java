/*
 * Carries out a context's child operations on the PcdPersContext held in the inherited persObject
 * and converts the results back into GL objects. Changing operations first look up what they need
 * and check the user's permissions (getUmUser) before the work runs. They then run the work as a
 * Change through change(), which joins the caller's transaction or opens one of its own and
 * commits or rolls it back. A lookup stopped by a link gets a new context of the subclass, made by
 * getNewContextInstance. Reads such as list, search and position queries go straight to the
 * PcdPersContext with no permission check here.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.xfs.IXfsAttributesFilter;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

/**
 * The operations of a PCD context on its direct children, run on the personalization layer
 * (PcdPersContext) with the static and dynamic filters of the context applied: the proxy context
 * resolves names to the parent context and calls these. Each changing operation checks the
 * permission of the principal of the environment and runs in the current transaction, or in one
 * of its own when there is none.
 */
public abstract class PcdFilterContext extends PcdGlObject implements DirContext {

  /**
   * A context of this class for the given personalization context.
   */
  protected abstract Object getNewContextInstance(PcdPersContext personalizationContext, Hashtable env);

  /**
   * Fails with NotContextException when the wrapped object is not a PcdPersContext, null included,
   * so every operation that calls this throws first for non-contexts.
   */
  PcdPersContext getPersContext() throws NamingException {
    if (!(persObject instanceof PcdPersContext)) {
      throw new NotContextException("Not a context: " + getNameInNamespace());
    }
    return (PcdPersContext) persObject;
  }

  /**
   * The GL object for an object of the personalization layer; other objects (links) are returned
   * as they are.
   */
  private Object toGlObject(Object persistenceObject) {
    // Cloning the environment gives each new GL object its own table, so later addToEnvironment or
    // removeFromEnvironment calls on this context do not reach it. The clone is shallow, so the
    // values themselves are shared.
    if (persistenceObject instanceof PcdPersObject) {
      return ((PcdPersObject) persistenceObject).createGlObject((Hashtable) environment.clone());
    }
    return persistenceObject;
  }

  private void checkPermission(PcdPersObject object, String permission) throws NamingException {
    // Schema objects skip the check. A failure is logged to the security category with the object,
    // permission and user before PermissionControlException is thrown.
    if (!object.isSchemaObject() && !object.hasPermission(permission, getUmUser(), runtimePermissionCheck())) {
      SYS_SEC_CATEGORY.warningT(LOCATION, "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
        new Object[] { object.getNameInNamespace(), permission, getUserName() });
      throw new PermissionControlException("Access denied", object.getNameInNamespace().toString());
    }
  }

  /**
   * A change of this context's children: runs in the given transaction, or in a transaction of its
   * own that is committed on success and rolled back on failure.
   */
  private interface Change {
    Object run(TransactionHandle transactionHandle) throws NamingException;
  }

  /**
   * When the caller passes no transaction, one is required for the user and given this context's
   * parameters. It is committed after run returns and rolled back if run throws a NamingException
   * or RuntimeException, and leave always runs in finally. With a caller's transaction nothing is
   * committed or rolled back here, so the caller decides.
   */
  private Object change(TransactionHandle transactionHandle, Change change) throws NamingException {
    TransactionHandleWrapper wrapper = null;
    if (transactionHandle == null) {
      wrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
      transactionHandle = wrapper.getHandle();
      addTransactionParameters(transactionHandle);
    }
    try {
      Object result;
      try {
        result = change.run(transactionHandle);
      } catch (NamingException e) {
        if (wrapper != null) {
          wrapper.rollback();
        }
        throw e;
      } catch (RuntimeException e) {
        if (wrapper != null) {
          wrapper.rollback();
        }
        throw e;
      }
      // The commit comes only after run succeeded; a failing commit still reaches leave through
      // the finally.
      if (wrapper != null) {
        wrapper.commit();
      }
      return result;
    } finally {
      if (wrapper != null) {
        wrapper.leave();
      }
    }
  }

  /**
   * Looks the name up below this context, the filter applied on each level when applyFilter is
   * set. A link met before the end of the name stops the lookup with a CannotProceedException
   * whose alternative context is the context holding the link.
   */
  protected Object filterLookup(TransactionHandle transactionHandle, Name name, boolean checkPermissions, boolean applyFilter)
    throws NamingException {
    try {
      Object found = getPersContext().deepFilteredLookup(transactionHandle, name, applyFilter, checkPermissions, environment);
      // When the name resolves to this context's own PcdPersContext, this instance is returned
      // instead of a new GL object.
      return found == persObject ? this : toGlObject(found);
    } catch (PcdPersCannotProceedException cpe) {
      // The context holding the link is wrapped as a context of this subclass with a cloned
      // environment, and the exception carries this context's environment for resolving the rest
      // of the name.
      cpe.setAltNameCtx((Context) getNewContextInstance(cpe.getPcdPersAltNameCtx(), (Hashtable) environment.clone()));
      cpe.setEnvironment(getEnvironment());
      throw cpe;
    }
  }

  /**
   * Binds a link, a relation or an object whose state is the given attributes as a child.
   */
  protected void filterBind(TransactionHandle transactionHandle, final String atomicName, final Object obj, final Attributes attrs,
                            final String objectClass, final int position) throws NamingException {
    final PcdPersContext context = getPersContext();
    // Create permission is checked on this context, the parent, not on the new child.
    checkPermission(context, "Pcd.Create");
    change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        // A LinkRef is created from its link name alone, skipping the attribute conversion and
        // ensureCreatingAllowed that the other two branches run.
        if (obj instanceof LinkRef) {
          return context.createLinkRef(th, atomicName, ((LinkRef) obj).getLinkName(), position);
        }
        // Null attributes become an empty PlAttributes before conversion, and the attributes that
        // ensureCreatingAllowed returns are the ones passed on.
        IPcdAttributes pcdAttributes = ensureCreatingAllowed(atomicName, convertAttributes(attrs == null ? new PlAttributes() : attrs), th);
        // A relation takes its source and target names from the IRelation; any other object is
        // used only for its attributes and gives a plain subcontext.
        if (obj instanceof IRelation) {
          IRelation relation = (IRelation) obj;
          return context.createRelation(th, atomicName, pcdAttributes, relation.getSource(), relation.getTarget(), objectClass, position);
        }
        return context.createSubcontext(th, atomicName, pcdAttributes, objectClass, position);
      }
    });
  }

  protected Object filterCreateSubcontext(final String atomicName, final Attributes attributes, final String objectClass, final int position,
                                          TransactionHandle transactionHandle) throws NamingException {
    final PcdPersContext context = getPersContext();
    checkPermission(context, "Pcd.Create");
    // The created subcontext goes back through toGlObject, so the caller gets a GL object with its
    // own copy of the environment.
    return toGlObject(change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        IPcdAttributes pcdAttributes = ensureCreatingAllowed(atomicName, convertAttributes(attributes == null ? new PlAttributes() : attributes), th);
        return context.createSubcontext(th, atomicName, pcdAttributes, objectClass, position);
      }
    }));
  }

  /**
   * Creates a delta link to the target: an object that inherits from it.
   */
  protected IDeltaLink filterCreateDeltaLink(final String atomicName, final Attributes attributes, final Name target, final int position,
                                             TransactionHandle transactionHandle) throws NamingException {
    final PcdPersContext context = getPersContext();
    checkPermission(context, "Pcd.Create");
    // The GL object made from the created delta link is cast to IDeltaLink; a result of another
    // type would throw ClassCastException.
    return (IDeltaLink) toGlObject(change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        IPcdAttributes pcdAttributes = ensureCreatingAllowed(atomicName, convertAttributes(attributes), th);
        return context.createDeltaLink(th, atomicName, pcdAttributes, target, position);
      }
    }));
  }

  /**
   * Removes the child and its subtree; with removePermissions its ACLs and those below it too.
   */
  protected void filterUnbind(TransactionHandle transactionHandle, final String atomicName, final boolean removePersonalization,
                              final boolean removePermissions, final NotificationLevel notificationLevel) throws NamingException {
    // Unbind always removes recursively and accepts any child type, not just contexts.
    destroyChild(transactionHandle, atomicName, true, removePersonalization, removePermissions, notificationLevel, false);
  }

  protected void filterDestroySubcontext(String atomicName, boolean recursive, boolean removePersonalization, TransactionHandle transactionHandle)
    throws NamingException {
    // Destroying a subcontext always removes permissions, uses full notification and requires the
    // child to be a context.
    destroyChild(transactionHandle, atomicName, recursive, removePersonalization, true, NotificationLevel.FULL_NOTIFICATION, true);
  }

  private void destroyChild(TransactionHandle transactionHandle, final String atomicName, final boolean recursive, final boolean removePersonalization,
                            final boolean removePermissions, final NotificationLevel notificationLevel, boolean contextOnly) throws NamingException {
    final PcdPersContext context = getPersContext();
    // The child is looked up before the change runs so that its type and its Delete permission are
    // checked first. A child that is not a PcdPersObject is removed without a permission check or
    // ACL removal.
    Object child = context.filteredLookup(transactionHandle, atomicName, true, false, environment);
    // Only filterDestroySubcontext sets contextOnly; filterUnbind passes false.
    if (contextOnly && !(child instanceof PcdPersContext)) {
      throw new NotContextException("Not a context: " + atomicName);
    }
    if (child instanceof PcdPersObject) {
      checkPermission((PcdPersObject) child, "Pcd.Delete");
    }
    final Object childObject = child;
    change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        if (childObject instanceof PcdPersObject) {
          PcdPersObject persChild = (PcdPersObject) childObject;
          ensureDeletingAllowed(atomicName, (PcdGlObject) toGlObject(persChild), th);
          if (removePermissions) {
            // ACLs of descendants that have their own are removed before the child's own ACL. The
            // child's handle is touched only when it exists and holds its own ACL.
            Enumeration handles = persChild.getChildAclHandlesWithOwnAcl(true);
            while (handles.hasMoreElements()) {
              ((AclHandle) handles.nextElement()).removeAclInt(getUmUser());
            }
            AclHandle handle = persChild.getAclHandleInternal();
            if (handle != null && handle.getOwnAcl() != null) {
              handle.removeAclInt(getUmUser());
            }
          }
        }
        // The subtree removal comes last, after the deletion check and the ACL removal, all in the
        // same transaction, so a failure in any step rolls back a transaction that change()
        // opened.
        context.destroySubobject(th, atomicName, recursive, removePersonalization, notificationLevel);
        return null;
      }
    });
  }

  /**
   * Searches below this context with the filter of the context merged into the given one.
   */
  protected Enumeration filterSearch(TransactionHandle transactionHandle, Attributes matchingAttributes, String filterExpr, Object[] filterArgs,
                                     SearchControls cons) throws NamingException {
    // Null matching attributes are passed on as null rather than converted to an empty set.
    PlAttributes pcdAttributes = matchingAttributes == null ? null : convertAttributes(matchingAttributes);
    return getPersContext().search(transactionHandle, pcdAttributes, filterExpr, filterArgs, cons, environment, true);
  }

  protected int filterGetChildPosition(TransactionHandle transactionHandle, String atomicName) throws NamingException {
    return getPersContext().getChildPosition(transactionHandle, atomicName);
  }

  protected void filterSetChildPosition(TransactionHandle transactionHandle, final String atomicName, final int position) throws NamingException {
    final PcdPersContext context = getPersContext();
    // Reordering children needs Create permission on this context, the same as adding one.
    checkPermission(context, "Pcd.Create");
    change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        context.setChildPosition(th, atomicName, position);
        return null;
      }
    });
  }

  protected NameParser filterGetNameParser(String atomicName) {
    // The atomic name is not used; each call returns a new PcdNameParser.
    return new PcdNameParser();
  }

  /**
   * Copies (or, unless physically, links) the child to the target context under the target name.
   */
  protected void copy(final String atomicSourceName, final PcdProxyContext targetContext, final String atomicTargetName, final int targetPos,
                      final boolean recursive, final boolean physically, final Attributes newAttributes, final IXfsAttributesFilter filter,
                      TransactionHandle transactionHandle) throws NamingException {
    final PcdPersContext context = getPersContext();
    final PcdPersContext target = targetContext.getPersContext();
    // Only Create on the target context is checked; the source child gets no permission check
    // here.
    checkPermission(target, "Pcd.Create");
    change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        // Null new attributes stay null; otherwise they are converted before the copy.
        context.copy(th, atomicSourceName, target, atomicTargetName, targetPos, recursive, physically,
                     newAttributes == null ? null : convertAttributes(newAttributes), filter);
        return null;
      }
    });
  }

  /**
   * Moves the child to the target context under the new name.
   */
  protected void rename(final String atomicName, final PcdProxyContext targetContext, final String newAtomicName, final int targetPos,
                        final boolean recursive, final Attributes newAttributes, TransactionHandle transactionHandle) throws NamingException {
    final PcdPersContext context = getPersContext();
    final PcdPersContext target = targetContext.getPersContext();
    // A move needs Delete on the child, checked only when it is a PcdPersObject, and Create on the
    // target context, both checked before the change runs.
    Object child = context.filteredLookup(transactionHandle, atomicName, true, false, environment);
    if (child instanceof PcdPersObject) {
      checkPermission((PcdPersObject) child, "Pcd.Delete");
    }
    checkPermission(target, "Pcd.Create");
    change(transactionHandle, new Change() {
      public Object run(TransactionHandle th) throws NamingException {
        context.rename(th, atomicName, target, newAtomicName, targetPos, recursive, newAttributes == null ? null : convertAttributes(newAttributes));
        return null;
      }
    });
  }

  protected Enumeration list(TransactionHandle transactionHandle) throws NamingException {
    // Lists from index 0 forwards; the three-argument form starts at fromIndex and can run
    // backwards.
    return getPersContext().list(transactionHandle, 0, false, environment);
  }

  protected Enumeration list(TransactionHandle transactionHandle, int fromIndex, boolean backward) throws NamingException {
    return getPersContext().list(transactionHandle, fromIndex, backward, environment);
  }

  /**
   * The object class of the child.
   */
  public String getObjectClass(TransactionHandle transactionHandle, String atomicName) throws NamingException {
    return getPersContext().getObjectClass(transactionHandle, atomicName);
  }

  protected int listSize(TransactionHandle transactionHandle) throws NamingException {
    return getPersContext().listSize(transactionHandle);
  }

  public Object addToEnvironment(String propName, Object propVal) throws NamingException {
    // Returns the previous value or null, as Hashtable.put does; a null name or value makes the
    // Hashtable throw NullPointerException.
    return environment.put(propName, propVal);
  }

  public Object removeFromEnvironment(String propName) throws NamingException {
    // Changes here affect only this context's table; GL objects already handed out hold their own
    // clones.
    return environment.remove(propName);
  }
}
