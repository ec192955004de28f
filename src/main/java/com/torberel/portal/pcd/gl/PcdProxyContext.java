/*
 * Implements the JNDI Context and DirContext operations for the portal content directory. Each
 * call resolves either the parent of the name or the whole name through resolveParent or
 * resolveObject. Both go through proxyLookup and follow links with resolveLink. The call then
 * hands the last atomic component to a filter method of the resolved PcdProxyContext, together
 * with the transaction handle that TransactionHandleFactory reports for the thread. When
 * resolution stops at a context outside this class, a CannotProceedException arrives. Most
 * operations catch it and repeat the call on the context from getContinuationContext, with the
 * atomic name appended to the remaining name. String overloads only parse the name with
 * createPcdName or createName and delegate to the Name overloads.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.IXfsAttributesFilter;
import com.torberel.portal.pcd.gl.xfs.XfsDefaultAttributeFilter;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.CannotProceedException;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.LinkException;
import javax.naming.LinkLoopException;
import javax.naming.LinkRef;
import javax.naming.MalformedLinkException;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * PCD proxy context which resolves names and forwards method calls
 * to the resolved PCD contexts or to continuation contexts.
 */
public abstract class PcdProxyContext extends PcdFilterContext implements IPcdContext, Cloneable {

  /**
   * Environment key under which resolveLink records the url of a link target it resolves with an
   * overridden environment. If a later link in that environment has the same url, resolveLink
   * throws a LinkLoopException.
   */
  private static final String LINKREF_TARGET_URL = "com.sap.portal.pcd.gl.LinkRefTargetToResolve";

  /**
   * Creates a delta link for the last component of name, inside the context named by the
   * components before it, pointing at target and placed at position. An empty name is rejected. A
   * CannotProceedException from resolveParent is not caught here, so a name that leads out of the
   * directory fails instead of being continued.
   */
  public IDeltaLink createDeltaLink(Name name, Attributes anAttributes, Name target, int position) throws NamingException {

    checkNullName(name);
    Attributes attributes = anAttributes;

    PcdName.checkComponents(name);

    if (!name.isEmpty()) {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      // The leaf name. For a/b/c this is c, and resolveParent below resolves the prefix a/b
      // (prefixSize 2).
      String atomicName = name.get(name.size() - 1);

      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);

      // filterCreateDeltaLink always receives a non-null attribute set; a missing one becomes an
      // empty PlAttributes.
      if (attributes == null) {
        attributes = new PlAttributes();
      }
      return resolvedContext.filterCreateDeltaLink(atomicName, attributes, target, position, transactionHandle);
    } else {
      throw new NamingException("CreateDeltaLink: no name specified");
    }
  }

  public IDeltaLink createDeltaLink(String name, Attributes attributes, String target, int position) throws NamingException {
    return createDeltaLink(createPcdName(name, true), attributes, createPcdName(target, true), position);
  }

  /**
   * Integer.MAX_VALUE is the position this class passes whenever the caller gives none.
   */
  public IDeltaLink createDeltaLink(Name name, Attributes attributes, Name target) throws NamingException {
    return createDeltaLink(name, attributes, target, Integer.MAX_VALUE);
  }

  public IDeltaLink createDeltaLink(String name, Attributes attributes, String target) throws NamingException {
    return createDeltaLink(name, attributes, target, Integer.MAX_VALUE);
  }

  /**
   * Resolves the full name with permission checks and asks the resolved object for its unit. An
   * empty name resolves to this context itself, and a CannotProceedException propagates to the
   * caller.
   */
  public IUnit getUnit(Name name) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
    return resolvedObject.getUnit();
  }

  public IUnit getUnit(String name) throws NamingException {
    return getUnit(createPcdName(name, true));
  }

  /**
   * Same resolution as getUnit. The answer comes from the resolved object, so an empty name asks
   * about this context.
   */
  public boolean isRootOfUnit(Name name) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
    return resolvedObject.isRootOfUnit();
  }

  public boolean isRootOfUnit(String name) throws NamingException {
    return isRootOfUnit(createPcdName(name, true));
  }

  /**
   * Same pattern as isRootOfUnit, asking whether the resolved object belongs to a unit at all.
   */
  public boolean isPartOfUnit(Name name) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
    return resolvedObject.isPartOfUnit();
  }

  public boolean isPartOfUnit(String name) throws NamingException {
    return isPartOfUnit(createPcdName(name, true));
  }


  /**
   * Resolves the parent and lets filterCreateSubcontext create the leaf with the given object
   * class and position. If the parent lies beyond a link into another naming system, the call goes
   * to that context's DirContext.createSubcontext, and objectClass and position are dropped there.
   */
  public DirContext createSubcontext(Name name, Attributes attributes, String objectClass, int position) throws NamingException {
    checkNullName(name);
    PcdName.checkComponents(name);
    if (!name.isEmpty()) {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      String atomicName = name.get(name.size() - 1);
      try {
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        return (PcdProxyContext) resolvedContext.filterCreateSubcontext(atomicName, attributes, objectClass, position, transactionHandle);
      } catch (CannotProceedException cpe) {
        try {
          // A continuation context that is not a DirContext triggers the ClassCastException below
          // and is reported as NotContextException.
          DirContext contCtx = (DirContext) getContinuationContext(cpe);
          // resolveParent only resolved the parent prefix, so the leaf is appended to what is
          // left. For example, with a/b/c and a link at a, the remaining b becomes b/c.
          cpe.appendRemainingComponent(atomicName);
          return contCtx.createSubcontext(cpe.getRemainingName(), attributes);
        } catch (ClassCastException cce) {
          NotContextException nce = new NotContextException();
          nce.setRootCause(cce);
          throw nce;
        }
      }
    } else {
      throw new NamingException("Name not specified for createSubcontext");
    }
  }

  /**
   * Same flow as the attribute variant, but with an empty PlAttributes. The continuation uses
   * plain Context.createSubcontext, so any Context can serve as the target there.
   */
  public Context createSubcontext(Name name, String objectClass, int position) throws NamingException {
    checkNullName(name);
    PcdName.checkComponents(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        return (PcdProxyContext) resolvedContext
          .filterCreateSubcontext(atomicName, new PlAttributes(), objectClass, position, transactionHandle);
      } catch (CannotProceedException cpe) {
        try {
          Context contCtx = getContinuationContext(cpe);
          cpe.appendRemainingComponent(atomicName);
          return contCtx.createSubcontext(cpe.getRemainingName());
        } catch (ClassCastException cce) {
          NotContextException nce = new NotContextException();
          nce.setRootCause(cce);
          throw nce;
        }
      }
    } else {
      throw new NamingException("Name not specified for createSubcontext");
    }
  }

  public void copy(String source, String target) throws NamingException {
    copy(createPcdName(source, true), createPcdName(target, true));
  }

  /**
   * The shortest Name form copies non-recursively. Through the chain of overloads it ends at the
   * full copy with position Integer.MAX_VALUE, physically true, no new attributes and no filter.
   */
  public void copy(Name source, Name target) throws NamingException {
    copy(source, target, false);
  }

  /**
   * The string form with a recursive flag defaults targetPos to Integer.MAX_VALUE and then takes
   * the same defaults as the Name chain.
   */
  public void copy(String source, String target, boolean recursive) throws NamingException {
    copy(createPcdName(source, true), createPcdName(target, true), recursive, Integer.MAX_VALUE);
  }

  public void copy(String source, String target, boolean recursive, int targetPos) throws NamingException {
    copy(createPcdName(source, true), createPcdName(target, true), recursive, targetPos, true, null);
  }

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically) throws NamingException {
    copy(createPcdName(source, true), createPcdName(target, true), recursive, targetPos, physically, null);
  }

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes) throws NamingException {
    copy(source, target, recursive, targetPos, physically, newAttributes, null);
  }

  public void copy(String source, String target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes, String[] attributeFilterStrings)
    throws NamingException {
    copy(createPcdName(source, true), createPcdName(target, true), recursive, targetPos, physically, newAttributes, attributeFilterStrings);
  }

  /**
   * Fills in the defaults shared by the shorter overloads: the end position, a physical copy and
   * no attribute replacement.
   */
  public void copy(Name source, Name target, boolean recursive) throws NamingException {
    copy(source, target, recursive, Integer.MAX_VALUE, true, null);
  }

  public void copy(Name source, Name target, boolean recursive, int targetPos) throws NamingException {
    copy(source, target, recursive, targetPos, true, null);
  }


  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically) throws NamingException {
    copy(source, target, recursive, targetPos, physically, null);
  }

  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes) throws NamingException {
    copy(source, target, recursive, targetPos, physically, newAttributes, null);
  }

  /**
   * Copies the leaf of source, taken from its resolved parent, to the leaf name of target under
   * the resolved parent of target. All steps use one transaction handle. An empty source is
   * rejected, and a CannotProceedException becomes a plain NamingException, so copy never
   * continues into foreign contexts.
   */
  public void copy(Name source, Name target, boolean recursive, int targetPos, boolean physically, Attributes newAttributes, String[] filterStrings)
    throws NamingException {
    checkNullName(source);
    checkNullName(target);
    PcdName.checkComponents(target);
    if (!source.isEmpty()) {
      String atomicSourceName = source.get(source.size() - 1);
      String atomicTargetName = target.get(target.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, source, source.size() - 1);

        // The flag counts only when it is stored as a String that Boolean.parseBoolean reads as
        // true (case-insensitive "true"). A Boolean object under the same key is ignored.
        Object nonPersonalizedSource = getEnvironmentUncloned().get("com.torberel.portal.pcd.gl.use_non_personalized_copy_source");
        if (nonPersonalizedSource instanceof String && Boolean.parseBoolean((String) nonPersonalizedSource)) {
          // use a clone so the environment of this context stays untouched
          if (resolvedContext == this) {
            resolvedContext = (PcdProxyContext) clone(transactionHandle);
          }
          // Without the personalization principal in its environment, the source context is read
          // as a non-personalized view.
          resolvedContext.removeFromEnvironment("com.torberel.portal.pcd.gl.personalization_principal");
        }

        PcdProxyContext targetContext;
        if (!target.isEmpty()) {
          targetContext = resolveParent(transactionHandle, target, target.size() - 1);
        } else {
          targetContext = (PcdProxyContext) clone(transactionHandle);
        }
        // A filter is built only from a non-empty array. A null or empty array means all
        // attributes are copied.
        IXfsAttributesFilter attributeFilter = null;
        if (filterStrings != null && filterStrings.length > 0) {
          attributeFilter = new XfsDefaultAttributeFilter(filterStrings);
        }
        resolvedContext.copy(atomicSourceName, targetContext, atomicTargetName, targetPos, recursive, physically, newAttributes, attributeFilter,
          transactionHandle);

        // Position is applied again after the copy. The name is atomic, so setChildPosition
        // resolves a prefix of size 0, which is targetContext itself, and sets the position of the
        // new child there.
        targetContext.setChildPosition(atomicTargetName, targetPos);
      } catch (CannotProceedException ex) {
        throw new NamingException("Source or target context do not implement IPcdContext");
      }
    } else {
      throw new NamingException("Copy: no name specified");
    }
  }

  /**
   * readOnly is passed through to the resolved object. The overloads without it pass false, and
   * all of them check permissions.
   */
  public Attributes getAttributes(Name name, boolean readOnly) throws NamingException {
    return getAttributesInternal(name, null, true, readOnly);
  }

  public Attributes getAttributes(Name name) throws NamingException {
    return getAttributes(name, false);
  }

  public Attributes getAttributes(String name, boolean readOnly) throws NamingException {
    return getAttributes(createPcdName(name, true), readOnly);
  }

  public Attributes getAttributes(String name) throws NamingException {
    return getAttributes(name, false);
  }

  public Attributes getAttributes(Name name, String[] attrIds) throws NamingException {
    return getAttributesInternal(name, attrIds, true, false);
  }

  /**
   * Resolves the whole name, which is why no component is appended on continuation. The
   * permissionCheck flag applies to both the lookup and the attribute read. On a foreign
   * DirContext, only the name and attrIds are forwarded, so readOnly and the permission flag have
   * no effect there.
   */
  protected Attributes getAttributesInternal(Name name, String[] attrIds, boolean permissionCheck, boolean readOnly) throws NamingException {

    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, permissionCheck, transactionHandle);
      return resolvedObject.getAttributesInternal(attrIds, permissionCheck, readOnly, transactionHandle);
    } catch (CannotProceedException cpe) {
      try {
        DirContext contCtx = (DirContext) getContinuationContext(cpe);
        return contCtx.getAttributes(cpe.getRemainingName(), attrIds);
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }


  public Attributes getAttributes(String name, String[] attrIds) throws NamingException {
    return getAttributes(createPcdName(name, true), attrIds);
  }


  /**
   * Turns every attribute into a ModificationItem with the same operation and delegates to the
   * item form. For example, two attributes with REPLACE_ATTRIBUTE give a two-element array. A null
   * attribute set is rejected with a NamingException.
   */
  public void modifyAttributes(Name name, int mod_op, Attributes attrs) throws NamingException {
    if (attrs == null) {
      throw new NamingException("No instance of Attributes provided, null is not supported here.");
    } else {
      // The array is sized from attrs.size() and filled in enumeration order, so the index i ends
      // equal to that size.
      ModificationItem[] mod_items = new ModificationItem[attrs.size()];
      int i = 0;
      for (NamingEnumeration attributeEnum = attrs.getAll(); attributeEnum.hasMore();) {
        Attribute attribute = (Attribute) attributeEnum.next();
        mod_items[i] = new ModificationItem(mod_op, attribute);
        i++;
      }
      modifyAttributes(name, mod_items);
    }
  }

  public void modifyAttributes(String name, int mod_op, Attributes attrs) throws NamingException {
    modifyAttributes(createPcdName(name, true), mod_op, attrs);
  }


  /**
   * Resolves the full name and applies all items to the resolved object in the current
   * transaction. A foreign DirContext gets the same items for the remaining name.
   */
  public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance()
                                                                  .getTransactionHandle();
    try {
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      resolvedObject.modifyAttributes(mods, transactionHandle);
    } catch (CannotProceedException cpe) {
      try {
        DirContext contCtx = (DirContext) getContinuationContext(cpe);
        contCtx.modifyAttributes(cpe.getRemainingName(), mods);
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }


  public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException {
    modifyAttributes(createPcdName(name, false), mods);
  }

  /**
   * Fetches the current handle and hands over to the abstract handle-taking bind that subclasses
   * implement.
   */
  public void bind(Name name, Object obj, Attributes attrs, int position) throws NamingException {
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    bind(name, obj, attrs, position, transactionHandle);
  }

  public abstract void bind(Name name, Object obj, Attributes attrs, int position, TransactionHandle transactionHandle) throws NamingException;

  /**
   * Shared bind work that carries an object class. It resolves the parent, then filterBind stores
   * obj under the leaf name at position. On continuation, another PcdProxyContext gets this same
   * call, so objectClass, position and the handle survive. A foreign context gets plain
   * Context.bind when attrs is null or empty and DirContext.bind otherwise, and a non-DirContext
   * with attributes is reported as NotContextException.
   */
  protected void bind(Name name, Object obj, Attributes attrs, String objectClass, int position, TransactionHandle transactionHandle)
    throws NamingException {
    checkNullName(name);
    PcdName.checkComponents(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        resolvedContext.filterBind(transactionHandle, atomicName, obj, attrs, objectClass, position);
      } catch (CannotProceedException cpe) {
        Context contCtx = getContinuationContext(cpe);
        cpe.appendRemainingComponent(atomicName);

        if (contCtx instanceof PcdProxyContext) {
          ((PcdProxyContext) contCtx).bind(cpe.getRemainingName(), obj, attrs, objectClass, position, transactionHandle);
        } else {
          if (attrs == null || attrs.size() == 0) {
            contCtx.bind(cpe.getRemainingName(), obj);
          } else {
            try {
              ((DirContext) contCtx).bind(cpe.getRemainingName(), obj, attrs);
            } catch (ClassCastException cce) {
              NotContextException nce = new NotContextException();
              nce.setRootCause(cce);
              throw nce;
            }
          }
        }
      }
    } else {
      throw new NamingException("Bind: no name specified");
    }
  }

  /**
   * Parses with createName rather than createPcdName, unlike most string overloads in this class.
   */
  public void bind(String name, Object obj, Attributes attrs, int position) throws NamingException {
    bind(createName(name), obj, attrs, position);
  }


  /**
   * Binds at the default position Integer.MAX_VALUE.
   */
  public void bind(Name name, Object obj, Attributes attrs) throws NamingException {
    bind(name, obj, attrs, Integer.MAX_VALUE);
  }

  public void bind(String name, Object obj, Attributes attrs) throws NamingException {
    bind(createName(name), obj, attrs);
  }

  /**
   * Replaces the child atomicName of this context by unbinding it and binding obj again in one
   * transaction. If the caller passes null, a transaction is required for the user returned by
   * getUmUser, and this method owns its commit, rollback and leave. A handle from the caller is
   * used as is, and completing it stays with the caller.
   */
  public void rebindInt(String atomicName, Object obj, Attributes attrs, int position, boolean removePersonalization, TransactionHandle transactionHandle)
    throws NamingException {
    // if no transaction is running, create one now
    TransactionHandleWrapper handleWrapper = null;
    if (transactionHandle == null) {
      handleWrapper = TransactionHandleFactory.getInstance().requireTransactionHandle(getUmUser());
      transactionHandle = handleWrapper.getHandle();
      addTransactionParameters(transactionHandle);
    }
    try {
      try {
        // Personalization removal follows the flag, permissions are kept (false), and the
        // notification level is subtree rather than the full level that unbindInt uses.
        filterUnbind(transactionHandle, atomicName, removePersonalization, false, NotificationLevel.SUBTREE_NOTIFICATION);
        // The atomic name is wrapped as a one-component CompositeName, so bind resolves a parent
        // prefix of size 0, which is this context.
        bind(new CompositeName(atomicName), obj, attrs, position, transactionHandle);
      } catch (NamingException namingEx) {
        if (handleWrapper != null) {
          handleWrapper.rollback();
        }
        throw namingEx;
      } catch (Exception e) {
        if (handleWrapper != null) {
          handleWrapper.rollback();
        }
        PlFactory plFactory = PlFactory.getInstance();
        plFactory.getTrace().severe(plFactory.getTraceLocationWrite(),
                                    "PcdProxyContext.rebindInt: unexpected exception",
                                    e);
        throw new PcdRuntimeException("rebindInt, unexpected Exception", e);
      }
      // Commit happens only when both unbind and bind returned normally, and only for a
      // transaction opened here.
      if (handleWrapper != null) {
        handleWrapper.commit();
      }
    }
    finally {
      // leave runs after commit or rollback, and also when an exception escapes, for every wrapper
      // this method obtained.
      if (handleWrapper != null) {
        handleWrapper.leave();
      }
    }
  }

  /**
   * Rebinding keeps personalization by default (false), while unbind(Name) removes it by default.
   */
  public void rebind(Name name, Object obj, Attributes attrs, int position) throws NamingException {
    rebind(name, obj, attrs, position, false);
  }

  /**
   * Resolves the parent and lets it run rebindInt for the leaf. If the factory reports no current
   * handle, rebindInt opens and commits its own. Continuation follows the bind pattern: another
   * PcdProxyContext keeps position and the personalization flag, and a foreign context uses plain
   * or DirContext rebind depending on whether attributes were given.
   */
  public void rebind(Name name, Object obj, Attributes attrs, int position, boolean removePersonalization) throws NamingException {
    checkNullName(name);
    PcdName.checkComponents(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        resolvedContext.rebindInt(atomicName, obj, attrs, position, removePersonalization, transactionHandle);
      } catch (CannotProceedException cpe) {
        Context contCtx = getContinuationContext(cpe);
        cpe.appendRemainingComponent(atomicName);
        if (contCtx instanceof PcdProxyContext) {
          ((PcdProxyContext) contCtx).rebind(cpe.getRemainingName(), obj, attrs, position, removePersonalization);
        } else {
          if (attrs == null || attrs.size() == 0) {
            contCtx.rebind(cpe.getRemainingName(), obj);
          } else {
            try {
              ((DirContext) contCtx).rebind(cpe.getRemainingName(), obj, attrs);
            } catch (ClassCastException cce) {
              NotContextException nce = new NotContextException();
              nce.setRootCause(cce);
              throw nce;
            }
          }
        }
      }
    } else {
      throw new NamingException("Bind: no name specified");
    }
  }

  /**
   * Rebinds at the default position, without removing personalization.
   */
  public void rebind(Name name, Object obj, Attributes attrs) throws NamingException {
    rebind(name, obj, attrs, Integer.MAX_VALUE);
  }


  public void rebind(String name, Object obj, Attributes attrs, int position) throws NamingException {
    rebind(createName(name), obj, attrs, position);
  }

  public void rebind(String name, Object obj, Attributes attrs, int position, boolean removePersonalization) throws NamingException {
    rebind(createName(name), obj, attrs, position, removePersonalization);
  }


  public void rebind(String name, Object obj, Attributes attrs) throws NamingException {
    rebind(createName(name), obj, attrs);
  }


  public DirContext createSubcontext(String name, Attributes attrs) throws NamingException {
    return createSubcontext(createPcdName(name, false), attrs);
  }

  /**
   * Creates the subcontext at the default position Integer.MAX_VALUE.
   */
  public DirContext createSubcontext(Name name, Attributes attributes) throws NamingException {
    return createSubcontext(name, attributes, Integer.MAX_VALUE);
  }


  public DirContext createSubcontext(String name, Attributes attributes, int position) throws NamingException {
    return createSubcontext(createPcdName(name, false), attributes, position);
  }

  public DirContext getSchema(String name) throws NamingException {
    return getSchema(createPcdName(name, false));
  }

  public DirContext getSchemaClassDefinition(String name) throws NamingException {
    return getSchemaClassDefinition(createPcdName(name, false));
  }

  /**
   * Searches the context named by the whole name: prefixSize name.size() resolves all components,
   * and an empty name searches this context. A foreign DirContext receives only the
   * returning-attribute list from cons, so scope, limits and other controls are not forwarded on
   * that path.
   */
  public Enumeration searchInt(Name name, Attributes matchingAttributes, SearchControls cons) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
      return resolvedContext.filterSearch(transactionHandle, matchingAttributes, null, null, cons);
    } catch (CannotProceedException cpe) {
      try {
        DirContext contCtx = (DirContext) getContinuationContext(cpe);
        // With null controls, null is passed as the attribute list.
        return contCtx.search(cpe.getRemainingName(), matchingAttributes, cons == null ? null : cons.getReturningAttributes());
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }

  public NamingEnumeration search(String name, Attributes matchingAttributes, SearchControls cons) throws NamingException {
    return search(createPcdName(name, false), matchingAttributes, cons);
  }

  /**
   * Builds fresh SearchControls whose only non-default setting is the attribute list to return.
   */
  public Enumeration searchInt(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
    SearchControls cons = new SearchControls();
    cons.setReturningAttributes(attributesToReturn);
    return searchInt(name, matchingAttributes, cons);
  }

  public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException {
    return search(createPcdName(name, false), matchingAttributes, attributesToReturn);
  }

  /**
   * Searches with null controls. Both filterSearch and the continuation then receive null.
   */
  public Enumeration searchInt(Name name, Attributes matchingAttributes) throws NamingException {
    return searchInt(name, matchingAttributes, (SearchControls) null);
  }

  public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException {
    return search(createPcdName(name, false), matchingAttributes);
  }

  /**
   * Filter-string search on the context named by the full name. Unlike the attribute search, the
   * complete SearchControls are forwarded on continuation.
   */
  public Enumeration searchInt(Name name, String filter, SearchControls cons) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
      return resolvedContext.filterSearch(transactionHandle, null, filter, null, cons);
    } catch (CannotProceedException cpe) {
      try {
        DirContext contCtx = (DirContext) getContinuationContext(cpe);
        return contCtx.search(cpe.getRemainingName(), filter, cons);
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }


  public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException {
    return search(createPcdName(name, false), filter, cons);
  }


  /**
   * Same as the filter search, with filterArgs filled into filterExpr by filterSearch or by the
   * foreign DirContext.
   */
  public Enumeration searchInt(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
      return resolvedContext.filterSearch(transactionHandle, null, filterExpr, filterArgs, cons);
    } catch (CannotProceedException cpe) {
      try {
        DirContext contCtx = (DirContext) getContinuationContext(cpe);
        return contCtx.search(cpe.getRemainingName(), filterExpr, filterArgs, cons);
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }


  public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException {
    return search(createPcdName(name, false), filterExpr, filterArgs, cons);

  }


  public void bind(String name, Object obj) throws NamingException {
    bind(createName(name), obj);
  }


  /**
   * Binds with an empty PlAttributes. On a foreign continuation, attrs.size() is 0, so the plain
   * Context.bind branch is taken.
   */
  public void bind(Name name, Object obj) throws NamingException {
    bind(name, obj, new PlAttributes());
  }

  /**
   * Rebinds with an empty PlAttributes, which also leads a foreign continuation to plain
   * Context.rebind.
   */
  public void rebind(Name name, Object obj) throws NamingException {
    rebind(name, obj, new PlAttributes());
  }

  public void rebind(String name, Object obj) throws NamingException {
    rebind(createName(name), obj);
  }


  /**
   * Removes personalization and permissions along with the binding, with full notification.
   */
  public void unbind(Name name) throws NamingException {
    unbindInt(name, true, true);
  }

  public void unbind(Name name, boolean removePersonalization) throws NamingException {
    unbindInt(name, removePersonalization, true);
  }

  /**
   * Resolves the parent and lets filterUnbind remove the leaf with the two removal flags and full
   * notification. A foreign context only gets Context.unbind on the remaining name, so both flags
   * are dropped there.
   */
  protected void unbindInt(Name name, boolean removePersonalization, boolean removePermissions) throws NamingException {
    checkNullName(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {

        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        resolvedContext.filterUnbind(transactionHandle, atomicName, removePersonalization, removePermissions,
                                     NotificationLevel.FULL_NOTIFICATION);
      } catch (CannotProceedException cpe) {
        Context contCtx = getContinuationContext(cpe);
        cpe.appendRemainingComponent(atomicName);
        contCtx.unbind(cpe.getRemainingName());
      }
    } else {
      throw new NamingException("Unbind: no name specified");
    }
  }

  public void unbind(String name) throws NamingException {
    unbind(createPcdName(name, false));
  }

  public void unbind(String name, boolean removePersonalization) throws NamingException {
    unbind(createPcdName(name, false), removePersonalization);
  }


  /**
   * Renames non-recursively. The next overload picks the target position.
   */
  public void rename(Name oldName, Name newName) throws NamingException {
    rename(oldName, newName, false);
  }

  /**
   * Keeps the child's position when the rename stays inside the same parent, and uses
   * Integer.MAX_VALUE otherwise.
   */
  public void rename(Name oldName, Name newName, boolean recursive) throws NamingException {
    checkNullName(oldName);
    checkNullName(newName);
    int newPos;

    // For example, a/b/x to a/b/y has the same size, and a/b/x starts with the prefix a/b, so x's
    // current position is reused. a/x to a/b/y differs in size and gets Integer.MAX_VALUE.
    if (oldName.size() == newName.size() && oldName.startsWith(newName.getPrefix(newName.size() - 1))) {
      newPos = getChildPosition(oldName);
    } else {
      newPos = Integer.MAX_VALUE;
    }

    rename(oldName, newName, recursive, newPos);
  }

  /**
   * Resolves the parents of both names in one transaction and lets the source parent move its
   * child atomicOldName to targetContext as atomicTargetName at targetPos. Both names must be
   * non-empty. On continuation, the foreign context gets Context.rename with the remaining old
   * name and the unchanged newName, so recursive, targetPos and newAttributes are not forwarded.
   */
  public void rename(Name oldName, Name newName, boolean recursive, int targetPos, Attributes newAttributes) throws NamingException {
    PcdName.checkComponents(newName);

    if (!oldName.isEmpty() && !newName.isEmpty()) {
      String atomicOldName = oldName.get(oldName.size() - 1);
      String atomicTargetName = newName.get(newName.size() - 1);

      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, oldName, oldName.size() - 1);
        PcdProxyContext targetContext;
        if (!newName.isEmpty()) {
          targetContext = resolveParent(transactionHandle, newName, newName.size() - 1);
        } else {
          targetContext = (PcdProxyContext) clone(transactionHandle);
        }
        resolvedContext.rename(atomicOldName, targetContext, atomicTargetName, targetPos, recursive, newAttributes, transactionHandle
        );

      } catch (CannotProceedException cpe) {
        Context contCtx = getContinuationContext(cpe);
        cpe.appendRemainingComponent(atomicOldName);
        contCtx.rename(cpe.getRemainingName(), newName);
      }
    } else {
      throw new NamingException("Rename: source and target name must not be empty.");
    }
  }

  public void rename(String oldName, String newName, boolean recursive) throws NamingException {
    rename(createPcdName(oldName, false), createPcdName(newName, true), recursive);
  }

  public void rename(String oldName, String newName, boolean recursive, int targetPos) throws NamingException {
    rename(createPcdName(oldName, false), createPcdName(newName, true), recursive, targetPos);
  }

  /**
   * Checks both names for null, then renames without replacing attributes.
   */
  public void rename(Name oldName, Name newName, boolean recursive, int targetPos) throws NamingException {
    checkNullName(oldName);
    checkNullName(newName);
    rename(oldName, newName, recursive, targetPos, null);
  }

  /**
   * Checks the strings for null before parsing, then delegates with the given attributes.
   */
  public void rename(String oldName, String newName, boolean recursive, int targetPos, Attributes newAttributes)
    throws NamingException {
    checkNullName(oldName);
    checkNullName(newName);
    rename(createPcdName(oldName, false), createPcdName(newName, true), recursive, targetPos, newAttributes);
  }

  public void rename(String oldName, String newName) throws NamingException {
    rename(createPcdName(oldName, false), createPcdName(newName, true));
  }

  public NamingEnumeration list(String name) throws NamingException {
    return list(createPcdName(name, false));
  }

  /**
   * Paged or backward listing of the context named by the full name. It has no continuation
   * branch, so a CannotProceedException reaches the caller.
   */
  protected Enumeration listInt(Name name, int fromIndex, boolean backward) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
    return resolvedContext.list(transactionHandle, fromIndex, backward);
  }

  public NamingEnumeration list(String name, int fromIndex, int numberOfElements) throws NamingException {
    return list(createPcdName(name, true), fromIndex, numberOfElements);
  }

  /**
   * Counts the children of the context named by the full name, with no continuation into foreign
   * contexts.
   */
  public int listSize(Name name) throws NamingException {
    checkNullName(name);
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
    return resolvedContext.listSize(transactionHandle);
  }

  public int listSize(String name) throws NamingException {
    return listSize(createPcdName(name, true));
  }

  /**
   * Lists the context named by the full name. An empty name lists this context.
   */
  public Enumeration listInt(Name name) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
      return resolvedContext.list(transactionHandle);
    } catch (CannotProceedException cpe) {
      Context contCtx = getContinuationContext(cpe);
      return contCtx.list(cpe.getRemainingName());
    }
  }

  /**
   * Inside the directory this uses the same list call as listInt. Only a foreign continuation
   * distinguishes it, by calling listBindings instead of list.
   */
  public Enumeration listBindingsInt(Name name) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
      return resolvedContext.list(transactionHandle);
    } catch (CannotProceedException cpe) {
      Context contCtx = getContinuationContext(cpe);
      return contCtx.listBindings(cpe.getRemainingName());
    }
  }

  public NamingEnumeration listBindings(String name) throws NamingException {
    return listBindings(createPcdName(name, false));
  }

  public NamingEnumeration listBindings(String name, int fromIndex, int numberOfElements) throws NamingException {
    return listBindings(createPcdName(name, true), fromIndex, numberOfElements);
  }

  /**
   * Destroys non-recursively and removes personalization by default.
   */
  public void destroySubcontext(Name name) throws NamingException {
    destroySubcontext(name, false, true);
  }

  public void destroySubcontext(String name, boolean recursive) throws NamingException {
    destroySubcontext(createPcdName(name, true), recursive, true);
  }

  public void destroySubcontext(String name, boolean recursive, boolean removePersonalization) throws NamingException {
    destroySubcontext(createPcdName(name, true), recursive, removePersonalization);
  }

  /**
   * Resolves the parent and lets filterDestroySubcontext delete the leaf, optionally with its
   * subtree, in the current transaction. An empty name, or one whose last component is "" (as with
   * a trailing separator), is rejected. A foreign continuation gets plain destroySubcontext on the
   * remaining name, so both flags are dropped there.
   */
  public void destroySubcontext(Name name, boolean recursive, boolean removePersonalization) throws NamingException {
    checkNullName(name);
    if (!name.isEmpty()) {

      String atomicName = name.get(name.size() - 1);
      if ("".equals(atomicName)) {
        throw new NamingException("DestroySubcontext: cannot delete \"\".");
      }
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        // trace if destroySubcontext is used to destroy a semantic object
        try {
          // isRootOfUnit resolves the leaf relative to its parent before the trace level is
          // checked. A NamingException from it is swallowed, so this check never stops the
          // deletion.
          if (resolvedContext.isRootOfUnit(atomicName) && trace.levelIsActive(2, Pcd.getInstance().getAdminLocation())) {
            Pcd.getInstance().getTrace().message(2,
                                                 Pcd.getInstance().getAdminLocation(),
                                                 "[PcdGlContext.destroySubcontext()] destroySubcontext() used to unbind a semantic object. Use unbind() instead! Name: " +
                                                 resolvedContext.getNameInNamespace(), new Exception("No real exception, only tracing!"));
          }
        } catch (NamingException ex) {
          // ignored, only used for tracing
        }
        resolvedContext.filterDestroySubcontext(atomicName, recursive, removePersonalization, transactionHandle);
      } catch (CannotProceedException cpe) {
        try {
          Context contCtx = getContinuationContext(cpe);
          cpe.appendRemainingComponent(atomicName);
          contCtx.destroySubcontext(cpe.getRemainingName());
        } catch (ClassCastException cce) {
          NotContextException nce = new NotContextException();
          nce.setRootCause(cce);
          throw nce;
        }
      }
    } else {
      throw new NamingException("DestroySubcontext: no name specified");
    }
  }


  public void destroySubcontext(Name name, boolean recursive) throws NamingException {
    destroySubcontext(name, recursive, true);
  }


  /**
   * The plain string form destroys non-recursively, and through the Name overload it removes
   * personalization.
   */
  public void destroySubcontext(String name) throws NamingException {
    destroySubcontext(createPcdName(name, false), false);
  }


  public Context createSubcontext(String name) throws NamingException {
    return createSubcontext(createPcdName(name, false));
  }

  public abstract Context createSubcontext(Name name, int position) throws NamingException;

  /**
   * Creates the subcontext at the default position through the abstract positional form.
   */
  public Context createSubcontext(Name name) throws NamingException {
    return createSubcontext(name, Integer.MAX_VALUE);
  }


  public Object lookup(String name) throws NamingException {
    return lookup(createName(name));
  }

  public Object lookup(Name name) throws NamingException {
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    return lookup(name, transactionHandle);
  }

  /**
   * Follows links along the whole path, including a final one, through proxyLookup.
   */
  public Object lookup(Name name, TransactionHandle transactionHandle) throws NamingException {
    try {
      return proxyLookup(name, true, transactionHandle);
    } catch (CannotProceedException cpe) {
      // nothing left to resolve: the resolved object is the result
      if (cpe.getRemainingName().isEmpty()) {
        return cpe.getResolvedObj();
      }
      // Otherwise the lookup continues in the foreign context with what is left of the name.
      Context contCtx = getContinuationContext(cpe);
      return contCtx.lookup(cpe.getRemainingName());
    }
  }

  public Object lookupLink(Name name) throws NamingException {
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    return lookupLink(name, transactionHandle);
  }

  /**
   * Like lookup, but a link named by the final component is returned as the link object itself,
   * not followed. Links earlier in the path are still followed by proxyLookupLink.
   */
  public Object lookupLink(Name name, TransactionHandle transactionHandle) throws NamingException {
    try {
      return proxyLookupLink(name, true, transactionHandle);
    } catch (CannotProceedException cpe) {
      Context contCtx = getContinuationContext(cpe);
      return contCtx.lookupLink(cpe.getRemainingName());
    }
  }

  public Object lookupLink(String name) throws NamingException {
    return lookupLink(createName(name));
  }


  /**
   * An empty name gets a new PcdNameParser without any resolution. Otherwise the whole name is
   * resolved (size, not size minus one), and the leaf is passed to filterGetNameParser of that
   * context.
   */
  public NameParser getNameParser(Name name) throws NamingException {
    checkNullName(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size());
        return resolvedContext.filterGetNameParser(atomicName);
      } catch (CannotProceedException cpe) {
        Context contCtx = getContinuationContext(cpe);
        return contCtx.getNameParser(cpe.getRemainingName());
      }
    }
    return new PcdNameParser();
  }


  public void removeModifications(String name) throws NamingException {
    removeModifications(createPcdName(name, true));
  }


  /**
   * Resolves the full name and discards the stored modifications of that object. A
   * CannotProceedException is wrapped as NotContextException, so this works only inside the
   * directory.
   */
  public void removeModifications(Name name) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      resolvedObject.removeModifications(transactionHandle);
    } catch (CannotProceedException cpe) {
      NotContextException nce = new NotContextException();
      nce.setRootCause(cpe);
      throw nce;
    }
  }


  public void removeAttributeModifications(String name, String[] attributeIds) throws NamingException {
    removeAttributeModifications(createPcdName(name, true), attributeIds);
  }

  /**
   * Like removeModifications, but limited to the given attribute ids, with the same wrapping of
   * CannotProceedException.
   */
  public void removeAttributeModifications(Name name, String[] attributeIds) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      resolvedObject.removeAttributeModifications(attributeIds, transactionHandle);
    } catch (CannotProceedException cpe) {
      NotContextException nce = new NotContextException();
      nce.setRootCause(cpe);
      throw nce;
    }
  }


  /**
   * Returns the modification state of the resolved object. Names that lead out of the directory
   * fail with NotContextException.
   */
  public IDlModificationState getDlModificationState(Name name) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      return resolvedObject.getDlModificationState(transactionHandle);
    } catch (CannotProceedException cpe) {
      NotContextException nce = new NotContextException();
      nce.setRootCause(cpe);
      throw nce;
    }
  }


  public IDlModificationState getDlModificationState(String name) throws NamingException {
    return getDlModificationState(createPcdName(name, true));
  }


  public NameParser getNameParser(String name) throws NamingException {
    return getNameParser(createPcdName(name, false));
  }


  /**
   * Name.addAll extends the receiver and returns it. The caller's prefix object is changed and
   * returned, with no copy made.
   */
  public Name composeName(Name name, Name prefix) throws NamingException {
    return prefix.addAll(name);
  }


  /**
   * Parses both strings with the parser this context returns for an empty name, then joins them
   * with prefix first.
   */
  public String composeName(String name, String prefix) throws NamingException {
    NameParser nameParser = getNameParser("");
    Name newName = nameParser.parse(name);
    Name newPrefix = nameParser.parse(prefix);
    return composeName(newName, newPrefix).toString();
  }


  /**
   * Drops the reference to the notification consumers. The method is synchronized so that it does
   * not interleave with other synchronized members of the same instance.
   */
  public synchronized void close() throws NamingException {
    notificationConsumers = null;
  }


  /**
   * An empty name yields a fresh context instance from clone rather than this object. Any other
   * name goes to filterLookup, which throws a CannotProceedException when it meets a link or a
   * foreign context.
   */
  protected Object recursiveLookup(TransactionHandle transactionHandle, Name name, boolean checkPermissions) throws NamingException {
    if (!name.isEmpty()) {
      return filterLookup(transactionHandle, name, checkPermissions, true);
    } else {
      return (PcdProxyContext) clone(transactionHandle);
    }
  }

  /**
   * Looks up with a caller-chosen permission check. Unlike lookup, a CannotProceedException is not
   * continued in a foreign context.
   */
  public Object genericObjectLookup(Name name, boolean checkPermissions) throws NamingException {
    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    return proxyLookup(name, checkPermissions, transactionHandle);
  }

  /**
   * Looks up the name and, when the final component itself yields a Reference, follows that link
   * as well. The helper exception records the full name as both resolved and alternate name, with
   * this context as the alternate context. resolveLink uses these to build relative targets and to
   * detect a link that points to itself. The result is a PcdGlObject, or a CannotProceedException
   * that callers continue.
   */
  public Object proxyLookup(Name name, boolean checkPermissions, TransactionHandle transactionHandle) throws NamingException {
    Object result = proxyLookupLink(name, checkPermissions, transactionHandle);
    Reference link = null;
    if (result instanceof Reference) {
      link = (Reference) result;
      // this is only a helper cpe
      CannotProceedException cpe = new CannotProceedException();
      cpe.setResolvedObj(link);
      cpe.setResolvedName(name);
      cpe.setRemainingName(new PcdName());
      cpe.setAltName(name);
      cpe.setAltNameCtx(this);
      cpe.setEnvironment(getEnvironment());
      return resolveLink(cpe, checkPermissions, transactionHandle);
    }
    return result;
  }


  /**
   * Resolves the name component by component and follows links met before the last component. A
   * link at the last component is returned as the Reference, unresolved.
   */
  protected Object proxyLookupLink(Name name, boolean checkPermissions, TransactionHandle transactionHandle) throws NamingException {

    checkNullName(name);
    Name correctedName = name;
    // For example, /a/b/ parses to "", a, b, "". The leading empty component is dropped first,
    // then the trailing one, leaving a/b.
    if (!correctedName.isEmpty()) {
      // strip a leading and a trailing empty component
      if (correctedName.get(0).equals("")) {
        correctedName = new PcdName(correctedName, 1);
      }
      int size = correctedName.size();
      if (size > 1 && correctedName.get(size - 1).equals("")) {
        // Removing the trailing component from the caller's object would change their name, so a
        // copy is made first. A name already rebuilt for the leading component is a new object and
        // can be trimmed directly.
        if (correctedName == name) {
          correctedName = new PcdName(name);
        }
        correctedName.remove(size - 1);
      }
    }
    Object result = null;

    try {
      result = recursiveLookup(transactionHandle, correctedName, checkPermissions);
      return result;
    } catch (CannotProceedException cpe) {
      result = cpe.getResolvedObj();
      // Read before resolveLink runs, because resolveLink overwrites the remaining name of the
      // same exception on some paths.
      Name remainingName = cpe.getRemainingName();
      if (result instanceof Reference) {
        // resolve the link and continue the lookup with the remaining name in the link target
        PcdProxyContext continuationContext = (PcdProxyContext) resolveLink(cpe, checkPermissions, transactionHandle);
        // The lookup continues in the link target with the part of the name after the link. A cpe
        // that resolveLink throws for a foreign target leaves this method unchanged.
        return continuationContext.proxyLookupLink(remainingName, checkPermissions, transactionHandle);
      } else {
        // A foreign context that is not a link is left for the caller to continue.
        throw cpe;
      }
    }
  }

  /**
   * Follows the LinkRef held in cpe. It returns a PcdGlObject, or for a relative link the result
   * of a fresh lookup. In every other case it prepares cpe for continuation and throws it. The url
   * comes from the link's LinkAddress content and is read as a String.
   */
  protected Object resolveLink(CannotProceedException cpe, boolean checkPermissions, TransactionHandle transactionHandle) throws NamingException {
    LinkRef link = (LinkRef) cpe.getResolvedObj();
    Name altName = cpe.getAltName();
    PcdProxyContext altContext = (PcdProxyContext) cpe.getAltNameCtx();
    String url = (String) link.get("LinkAddress").getContent();
    // relative links are resolved against the parent of the link
    if (url.startsWith("./")) {
      // A url of exactly "./" is reported as a cycle.
      if (url.length() == 2) {
        LinkLoopException le = new LinkLoopException("Cycle detected at " + cpe.getResolvedName());
        le.setLinkResolvedObj(cpe.getResolvedObj());
        le.setResolvedName(cpe.getResolvedName());
        le.setLinkResolvedName(cpe.getResolvedName());
        le.setLinkRemainingName(cpe.getRemainingName());
        throw le;
      }
      // For example, a link at a/b/link with url ./x/y: CompositeName gives ".", x, y, and the
      // suffix after the first component is x/y. The link's parent a/b is taken from altName, and
      // the lookup runs for a/b/x/y from altContext.
      Name relativeName = new CompositeName(url).getSuffix(1);
      Name absoluteName = altName.getPrefix(altName.size() - 1);
      absoluteName.addAll(relativeName);
      return altContext.proxyLookup(absoluteName, checkPermissions, transactionHandle);
    }
    // a link pointing to itself is a cycle
    String nameInNamespaceOfLink = (altContext.getPcdNameInNamespace(true)).addAll(altName).toString();
    // The url is compared as a string with the link's own full name, namespace prefix included. A
    // url ending with that name is treated as a link to itself.
    if (url.endsWith(nameInNamespaceOfLink)) {
      LinkLoopException le = new LinkLoopException("Cycle detected at " + cpe.getResolvedName());
      le.setLinkResolvedObj(cpe.getResolvedObj());
      le.setResolvedName(cpe.getResolvedName());
      le.setLinkResolvedName(cpe.getResolvedName());
      le.setLinkRemainingName(cpe.getRemainingName());
      throw le;
    }

    // The overrides go into a copy of the environment, so this context's own table does not
    // change.
    Hashtable env = (Hashtable) environment.clone();
    IJndiProxy jndiProxy = Pcd.getInstance().getJndiProxy();
    String requestedAspect = null;
    String initialCtxFactory = null;
    // A url with a pcd: scheme or with no colon at all counts as a directory target.
    boolean isPcdTarget = url.startsWith("pcd:") || (url.indexOf(':') < 0);
    boolean resetEnvironment = false;
    // The environment is overridden for directory targets, and also for any target when part of
    // the name is still left to resolve.
    if (isPcdTarget || !(cpe.getRemainingName()).isEmpty()) {
      // resolve against the persistency aspect; the original values are restored afterwards
      requestedAspect = (String) environment.get("com.sap.portal.jndi.requested_aspect");
      initialCtxFactory = (String) environment.get("java.naming.factory.initial");
      env.put("com.sap.portal.jndi.requested_aspect", "com.sap.portal.pcd.gl.PersistencyAspect");
      env.put("java.naming.factory.initial", "com.torberel.portal.pcd.gl.PcdInitialContextFactory");
      resetEnvironment = true;
      // remember the url of the link target to detect cycles
      if (env.get(LINKREF_TARGET_URL) == null) {
        env.put(LINKREF_TARGET_URL, url);
      } else {
        if (url.equals(env.get(LINKREF_TARGET_URL))) {
          LinkLoopException le = new LinkLoopException("Cycle detected at" + cpe.getResolvedName());
          le.setLinkResolvedObj(cpe.getResolvedObj());
          le.setResolvedName(cpe.getResolvedName());
          le.setLinkResolvedName(cpe.getResolvedName());
          le.setLinkRemainingName(cpe.getRemainingName());
          throw le;
        }
      }
    }

    DirContext rootContext = jndiProxy.getInitialContext(env);
    Object linkedObject;
    try {
      // The lookup starts from the root context built from env, so absolute urls resolve
      // independently of this context.
      linkedObject = rootContext.lookup(url);
    } catch (CannotProceedException e) {
      // cannot allow this to get caught by below
      // generic LinkException clause.
      throw e;

    } catch (LinkException e) {
      // cannot allow this to get caught by below
      // generic NamingException clause.
      throw e;

    } catch (NamingException e) {
      // Any other lookup failure is reported as a MalformedLinkException, with the original
      // exception kept as root cause.
      MalformedLinkException mle = new MalformedLinkException(e.getMessage());
      mle.setRootCause(e);
      throw mle;
    }

    // The found context was built from the overridden env, so the overrides are undone before the
    // context reaches callers. Objects that are not contexts carry no environment to undo.
    if (linkedObject instanceof Context && resetEnvironment) {
      ((Context) linkedObject).removeFromEnvironment("com.sap.portal.jndi.requested_aspect");
      ((Context) linkedObject).removeFromEnvironment("java.naming.factory.initial");
      ((Context) linkedObject).removeFromEnvironment(LINKREF_TARGET_URL);
      if (requestedAspect != null) {
        ((Context) linkedObject).addToEnvironment("com.sap.portal.jndi.requested_aspect", requestedAspect);
      }
      if (initialCtxFactory != null) {
        ((Context) linkedObject).addToEnvironment("java.naming.factory.initial", initialCtxFactory);
      }
    }

    // A PcdGlObject is returned directly, even if it is also a Context, so only foreign results
    // reach the continuation below.
    if (linkedObject instanceof PcdGlObject) {
      return (PcdGlObject) linkedObject;
    }
    if (linkedObject instanceof Context) {
      // continue the operation in the context found
      cpe.setResolvedObj(linkedObject);
      // With nothing left to resolve, the continuation context is found later by looking up the
      // url again in rootContext, through altName and altNameCtx.
      if (cpe.getRemainingName().isEmpty()) {
        cpe.setAltName(new CompositeName(url));
        cpe.setAltNameCtx(rootContext);
      } else {
        // With a remaining name, the linked context itself continues. Its remaining name is
        // rebuilt as a CompositeName from the string form, so foreign contexts receive a standard
        // name type.
        cpe.setAltName(new CompositeName());
        cpe.setAltNameCtx((Context) linkedObject);
        cpe.setRemainingName(new CompositeName(cpe.getRemainingName().toString()));
      }
    } else {
      // not a context: continue the operation in the root context with the url as name
      cpe.setResolvedObj(rootContext);
      // For example, a url other:x with remaining a/b gives a new remaining name of two
      // components, other:x and a/b (the whole rest as one string). The root context then receives
      // it.
      Name newRemainingName = new CompositeName();
      newRemainingName.add(url);
      if (!cpe.getRemainingName().isEmpty()) {
        newRemainingName.add(cpe.getRemainingName().toString());
      }
      cpe.setRemainingName(newRemainingName);
      cpe.setAltName(new CompositeName());
      cpe.setAltNameCtx(rootContext);
      // Here the root context is the one that continues, so the overrides are undone on it rather
      // than on the linked object.
      if (resetEnvironment) {
        rootContext.removeFromEnvironment("com.sap.portal.jndi.requested_aspect");
        rootContext.removeFromEnvironment("java.naming.factory.initial");
        rootContext.removeFromEnvironment(LINKREF_TARGET_URL);
        if (requestedAspect != null) {
          rootContext.addToEnvironment("com.sap.portal.jndi.requested_aspect", requestedAspect);
        }
        if (initialCtxFactory != null) {
          rootContext.addToEnvironment("java.naming.factory.initial", initialCtxFactory);
        }
      }
    }
    // Reached on every path that did not return, so callers always get either a PcdGlObject or
    // this prepared exception.
    throw cpe;
  }

  /**
   * Returns the context in which a stopped operation continues. An empty altName means altNameCtx
   * itself. Otherwise altName is looked up in altNameCtx with the requested aspect removed for the
   * lookup. The aspect is added to the result and restored on altNameCtx in the finally block,
   * even when the lookup fails.
   */
  private Context getContinuationContext(CannotProceedException cpe) throws NamingException {
    Name altName = cpe.getAltName();
    if (altName.isEmpty()) {
      return cpe.getAltNameCtx();
    } else {
      try {
        Context altCtx = cpe.getAltNameCtx();
        // remove the requested aspect from the alt context for the lookup and restore it afterwards
        String aspect = (String) altCtx.getEnvironment().get("com.sap.portal.jndi.requested_aspect");
        altCtx.removeFromEnvironment("com.sap.portal.jndi.requested_aspect");
        try {
          // A result that is not a Context causes the ClassCastException that is wrapped as
          // NotContextException below.
          Context result = (Context) altCtx.lookup(altName);
          if (aspect != null) {
            result.addToEnvironment("com.sap.portal.jndi.requested_aspect", aspect);
          }
          return result;
        } finally {
          if (aspect != null) {
            altCtx.addToEnvironment("com.sap.portal.jndi.requested_aspect", aspect);
          }
        }
      } catch (ClassCastException cce) {
        NotContextException nce = new NotContextException();
        nce.setRootCause(cce);
        throw nce;
      }
    }
  }

  /**
   * Resolves the context named by the first prefixSize components of name.
   */
  protected PcdProxyContext resolveParent(TransactionHandle transactionHandle, Name name, int prefixSize) throws NamingException {
    // An empty name returns this context whatever prefixSize is, and an empty prefix also resolves
    // to this inside resolveObject. For example, a/b/c with prefixSize 2 resolves a/b.
    if (!name.isEmpty()) {
      Name pcdContextName = name.getPrefix(prefixSize);
      PcdProxyContext pcdContext = null;
      try {
        // A CannotProceedException from the lookup passes through unchanged, and callers rely on
        // that for their continuation branches.
        pcdContext = (PcdProxyContext) resolveObject(pcdContextName, true, transactionHandle);
      } catch (ClassCastException ex) {
        throw new NamingException("Found Object is not a pcd context");
      }
      return pcdContext;
    }
    return this;
  }

  /**
   * Resolves the full name, following a final link too, and requires a PcdGlObject. An empty name
   * returns this context. A CannotProceedException passes through to callers.
   */
  protected PcdGlObject resolveObject(Name name, boolean checkPermissions, TransactionHandle transactionHandle) throws NamingException {
    if (!name.isEmpty()) {
      PcdGlObject pcdObject = null;
      try {
        pcdObject = (PcdGlObject) proxyLookup(name, checkPermissions, transactionHandle);
      } catch (ClassCastException ex) {
        throw new NamingException("Found Object does not implement PcdGlObject");
      }
      return pcdObject;
    }
    return this;
  }

  /**
   * Creates a new context instance for the personalization principal of the environment,
   * with a copy of the environment. Returns null if that fails.
   */
  public Object clone(TransactionHandle transactionHandle) {
    try {
      // The principal comes from this context's environment, so removing the personalization
      // principal from the environment before cloning changes whom the new instance represents.
      IPortalPrincipal newPrincipal = PcdPersObjectFactory.getInstance().getPersonalizationPrincipalFromEnv(environment);

      // The new instance receives a Hashtable.clone of the environment: a separate table with
      // shared keys and values.
      PcdProxyContext clonedContext = (PcdProxyContext) getNewContextInstance((PcdPersContext) persObject.cloneForNewPrincipal(transactionHandle,
                                                                                                                               newPrincipal),
                                                                              (Hashtable) environment.clone());
      return clonedContext;
    } catch (NamingException ex) {
      // A NamingException while cloning yields null instead of an exception.
      return null;
    }
  }

  public NamingEnumeration getWhereUsedList(String name) throws NamingException {
    return getWhereUsedList(createPcdName(name, true));
  }


  /**
   * Resolves the object and wraps its where-used enumeration. The entries are tied to an initial
   * context created from this context's environment. A CannotProceedException is rethrown without
   * any continuation.
   */
  public NamingEnumeration getWhereUsedList(Name name) throws NamingException {
    Hashtable env;
    checkNullName(name);

    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      env = getEnvironment();
      PcdProxyContext initialContext = (PcdProxyContext) PcdObjectFactory.getInstance().getInitialContext(env);
      NamingEnumeration nameClassPairEnumeration = resolvedObject.getWhereUsedList();
      return new GlObjectSearchResultEnumeration(nameClassPairEnumeration,
                                                 initialContext,
                                                 GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
    } catch (CannotProceedException cpe) {
      throw cpe;
    }

  }

  public NamingEnumeration listRelations(String name, Attributes matchingAttributes, RelationDirection direction) throws NamingException {
    return listRelations(createPcdName(name, true), matchingAttributes, direction);
  }


  /**
   * Same pattern as getWhereUsedList for the relations of the resolved object that match the
   * attributes in the given direction.
   */
  public NamingEnumeration listRelations(Name name, Attributes matchingAttributes, RelationDirection direction) throws NamingException {
    Hashtable env;
    checkNullName(name);

    TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
    PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
    env = getEnvironment();
    PcdProxyContext initialContext = (PcdProxyContext) PcdObjectFactory.getInstance().getInitialContext(env);
    NamingEnumeration nameClassPairEnumeration = resolvedObject.listRelations(matchingAttributes, direction);
    return new GlObjectSearchResultEnumeration(nameClassPairEnumeration,
                                               initialContext,
                                               true,
                                               GlObjectSearchResultEnumeration.ENUMERATION_TYPE_SEARCH);
  }

  public void setChildPosition(String name, int position) throws NamingException {
    setChildPosition(createPcdName(name, true), position);
  }


  /**
   * Resolves the parent and moves the leaf to position inside it in the current transaction. An
   * empty name is rejected, and a CannotProceedException is rethrown without continuation.
   */
  public void setChildPosition(Name name, int position) throws NamingException {
    checkNullName(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        resolvedContext.filterSetChildPosition(transactionHandle, atomicName, position);
      } catch (CannotProceedException cpe) {
        throw cpe;
      }
    } else {
      throw new NamingException("Name not specified for setChildPosition");
    }
  }


  public int getChildPosition(String name) throws NamingException {
    return getChildPosition(createPcdName(name, true));
  }


  /**
   * Reads the leaf's position from its resolved parent in the current transaction. It also serves
   * rename, which reuses the position of the old name.
   */
  public int getChildPosition(Name name) throws NamingException {
    checkNullName(name);
    if (!name.isEmpty()) {
      String atomicName = name.get(name.size() - 1);
      try {
        TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
        PcdProxyContext resolvedContext = resolveParent(transactionHandle, name, name.size() - 1);
        return resolvedContext.filterGetChildPosition(transactionHandle, atomicName);
      } catch (CannotProceedException cpe) {
        throw cpe;
      }
    } else {
      throw new NamingException("Name not specified for setChildPosition");
    }
  }


  /**
   * Returns the last-change date of the resolved object. A name that leads out of the directory is
   * reported as NotContextException with the cpe as root cause.
   */
  public Date getDateOfLastChange(Name name) throws NamingException {
    checkNullName(name);
    try {
      TransactionHandle transactionHandle = TransactionHandleFactory.getInstance().getTransactionHandle();
      PcdGlObject resolvedObject = resolveObject(name, true, transactionHandle);
      return resolvedObject.getDateOfLastChange(transactionHandle);
    } catch (CannotProceedException cpe) {
      NotContextException nce = new NotContextException();
      nce.setRootCause(cpe);
      throw nce;
    }
  }


  public Date getDateOfLastChange(String name) throws NamingException {
    return getDateOfLastChange(createPcdName(name, true));
  }


}
