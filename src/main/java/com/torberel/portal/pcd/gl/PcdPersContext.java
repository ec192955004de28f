package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.xfs.IXfsAttributesFilter;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.Binding;
import javax.naming.InvalidNameException;
import javax.naming.LinkRef;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.Reference;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;

public class PcdPersContext extends PcdPersObject {

  protected static final String DISABLE_STATIC_FILTERS = "com.sap.portal.pcd.gl.DisableStaticFilters";

  /**
   * Shared, immutable-by-convention sentinel for "no filter". Code must replace it with a new
   * Filter before merging into it, never modify it directly.
   */
  private static final Filter EMPTY_FILTER = new Filter();

  public PcdPersContext(TransactionHandle transactionHandle, IBasicContext principalContext, IBasicContext originalContext, IPortalPrincipal principalName, PcdName name, PcdPersContext parentContext) throws NamingException {
    persObjectType = 2;
    pcdNameInNamespace = name.setReadOnly();
    init(transactionHandle, principalContext, originalContext, principalName, parentContext);
  }

  public PcdPersContext(TransactionHandle transactionHandle, IBasicContext principalContext, IBasicContext originalContext, IPortalPrincipal principalName, PcdName name, PcdPersContext parentContext, boolean isSchemaObject) throws NamingException {
    if (isSchemaObject)
      persObjectType = 1;
    else
      persObjectType = 2;
    this.isSchemaObject = isSchemaObject;
    pcdNameInNamespace = name.setReadOnly();
    init(transactionHandle, principalContext, originalContext, principalName, parentContext);
  }

  protected void init(TransactionHandle transactionHandle, IBasicContext principalContext, IBasicContext originalContext, IPortalPrincipal principalName, PcdPersContext parentContext) throws NamingException {
    principalBasicObject = principalContext;
    originalBasicObject = originalContext;
    ownerPrincipal = principalName;
    // it may happen that originalContext == null. In this case we assume
    // that the object is part of the unit containing its parent and this
    // unit is not root of the basic unit
    if (originalContext == null) {
      personalizationChecked = true;
      isPartOfUnit = true;
      isRootOfUnit = false;
      basicUnitRootNode = parentContext.basicUnitRootNode;
    } else {
      isPartOfUnit = originalBasicObject.isPartOfUnit(transactionHandle);
      isRootOfUnit = originalBasicObject.isRootOfUnit(transactionHandle);
      basicUnitRootNode = originalBasicObject;
    }
    // Registers for change notifications from the principal-specific basic object.
    if (principalBasicObject != null)
      ((IObservable) principalBasicObject).register(this);
    // A child inherits schema status and its ACL handle from its parent. Only a parentless
    // non-schema context fetches its own handle by short name.
    if (parentContext != null) {
      isSchemaObject = parentContext.isSchemaObject();
      if (!isSchemaObject)
        aclHandle = parentContext.getChildAclHandle(this);
    } else if (!isSchemaObject()) {
      aclHandle = AclHandleFactory.getInstance().getAclHandle(getShortName(false), this);
      // Seeds the permission-check ACL from the object's own ACL when none is set yet and ACLs are
      // enabled.
      if (Pcd.getInstance().aclsAvailable() && aclHandle.getAclForPermissionCheck() == null) {
        IAcl acl = aclHandle.getOwnAcl();
        if (acl != null)
          aclHandle.setNewAclForPermissionCheck(acl, getAccessUrl());
      }
    }
    if (aclHandle != null)
      aclHandle.register(this);
  }

  public PcdPersDeltaLink createDeltaLink(TransactionHandle transactionHandle, String name, IPcdAttributes attributes, Name target, int position) throws NamingException {
    // Creation is allowed only when lookup fails. Any NamingException from lookup, not just "not
    // found", is taken to mean the name is free.
    try {
      lookup(transactionHandle, name);
    } catch (NamingException ex) {
      IBasicContext modContext = (IBasicContext) getModificationObject(transactionHandle);
      IBasicDeltaLink newDeltaLink = modContext.createBasicDeltaLink(transactionHandle, name, attributes, new RelationAnchor(target.toString(), 1), position);
      IBasicDeltaLink newOriginalDeltaLink = null;
      // The new object counts as "original" only when the modification object is the original one
      // itself. Otherwise it is a principal-specific copy and has no original.
      if (modContext.equals(originalBasicObject))
        newOriginalDeltaLink = newDeltaLink;
      return PcdPersObjectFactory.getInstance().createPcdPersDeltaLink(transactionHandle, newDeltaLink, newOriginalDeltaLink, ownerPrincipal, createPcdNameInNamespaceForChild(name), this);
    }
    throw new NameAlreadyBoundException("Object already exists - " + createPcdNameInNamespaceForChild(name));
  }

  public PcdPersContext createSubcontext(TransactionHandle transactionHandle, String name, IPcdAttributes attributes, String objectClass, int position) throws NamingException {
    try {
      lookup(transactionHandle, name);
    } catch (NamingException ex) {
      IBasicContext modContext = (IBasicContext) getModificationObject(transactionHandle);
      IBasicContext newContext = modContext.createBasicSubcontext(transactionHandle, name, attributes, objectClass, position);
      IBasicContext newOriginalContext = null;
      if (modContext.equals(originalBasicObject))
        newOriginalContext = newContext;
      return PcdPersObjectFactory.getInstance().createPcdPersContext(transactionHandle, newContext, newOriginalContext, ownerPrincipal, createPcdNameInNamespaceForChild(name), this, persObjectType);
    }
    throw new NameAlreadyBoundException("Object already exists: " + createPcdNameInNamespaceForChild(name));
  }

  private PcdName createPcdNameInNamespaceForChild(String atomicName) throws InvalidNameException {
    // At the namespace root the child name is just the atomic name. Otherwise the read-only own
    // name is cloned before a component is appended.
    if (getNameInNamespace().isEmpty())
      return new PcdName(atomicName);
    PcdName newName = (PcdName) pcdNameInNamespace.clone();
    newName.add(atomicName);
    return newName;
  }

  /**
   * Copies or moves object to given target context
   */
  public void copy(TransactionHandle transactionHandle, String atomicSourceName, PcdPersContext targetContext, String atomicTargetName, int targetPos, boolean recursive, boolean physically, PlAttributes newAttributes, IXfsAttributesFilter filter)
      throws NamingException {
    IBasicContext targetToModify = (IBasicContext) targetContext.getModificationObject(transactionHandle);
    IBasicContext sourceContextToUse = getPrincipalSpecificContext(transactionHandle);
    // The existence check runs against the target's modification object, the same object the copy
    // writes into.
    if (targetToModify.hasChild(transactionHandle, atomicTargetName))
      throw new NameAlreadyBoundException("Target object already exists: \"" + atomicTargetName + "\" under \"" + targetToModify + "\"");
    sourceContextToUse.copy(transactionHandle, atomicSourceName, targetToModify, atomicTargetName, targetPos, recursive, physically, newAttributes, filter);
  }

  public PcdPersRelation createRelation(TransactionHandle transactionHandle, String atomicName, IPcdAttributes pcdAttributes, Name source, Name target, String objectClass, int position) throws NamingException {
    try {
      lookup(transactionHandle, atomicName);
    } catch (NamingException ex) {
      IBasicContext modContext = (IBasicContext) getModificationObject(transactionHandle);
      IBasicRelation newRelation = modContext.createBasicRelation(transactionHandle, atomicName, pcdAttributes, new RelationAnchor(source.toString(), 1), new RelationAnchor(target.toString(), 1), objectClass, position);
      IBasicRelation newOriginalRelation = null;
      if (modContext.equals(originalBasicObject))
        newOriginalRelation = newRelation;
      return PcdPersObjectFactory.getInstance().createPcdPersRelation(transactionHandle, newRelation, newOriginalRelation, ownerPrincipal, createPcdNameInNamespaceForChild(atomicName), this);
    }
    throw new NameAlreadyBoundException("Object already exists - " + createPcdNameInNamespaceForChild(atomicName));
  }

  public LinkRef createLinkRef(TransactionHandle transactionHandle, String atomicName, String target, int position) throws NamingException {
    try {
      lookup(transactionHandle, atomicName);
    } catch (NamingException ex) {
      IBasicContext modContext = (IBasicContext) getModificationObject(transactionHandle);
      IBasicLinkRef newLinkRef = modContext.createLinkRef(transactionHandle, atomicName, new RelationAnchor(target, 1), position);
      return new LinkRef(newLinkRef.getTarget(transactionHandle));
    }
    throw new NameAlreadyBoundException("Object already exists - " + createPcdNameInNamespaceForChild(atomicName));
  }

  /**
   * Performs a search with the given filter.
   */
  public Enumeration search(TransactionHandle transactionHandle, PlAttributes matchingAttributes, String filterExpr, Object[] filterArgs, SearchControls cons, Hashtable environment, boolean applyFilter) throws NamingException {
    PlAttributes usedFilterAttributes = matchingAttributes;
    String usedFilterExpr = filterExpr;

    Filter filter = getFilter(transactionHandle, environment);
    // Merging mutates the filter returned by getFilter. This is only done when it is non-empty, so
    // the shared EMPTY_FILTER is never changed. Merge order matters: the attributes are read
    // before the expression is merged.
    if (applyFilter && !filter.isEmpty()) {
      filter.mergeFilter(matchingAttributes);
      usedFilterAttributes = filter.getFilterAttributes();
      filter.mergeFilter(filterExpr);
      usedFilterExpr = filter.getFilterExpression();
    }
    // Uses a null transaction handle here, unlike the other accessors, which pass the current
    // handle.
    IBasicContext contextToUse = getPrincipalSpecificContext(null);
    SearchControls controlsToUse = cons;
    // A null SearchControls is replaced with library defaults before calling the basic search.
    if (controlsToUse == null)
      controlsToUse = new SearchControls();
    return contextToUse.basicSearch(transactionHandle, usedFilterAttributes, usedFilterExpr, filterArgs, controlsToUse);
  }

  /**
   * Performs a filtering lookup of a compound name, applying the filter to every node on the way from this context
   * to the searched object.
   * 
   * @param transactionHandle
   *          the transaction handle
   * @param name
   *          name of the object to search
   * @param applyFilter
   *          determines whether the filter shall be applied
   * @param permissionCheck
   *          determines whether a permission check shall be performed
   * @return the found object
   */
  public Object deepFilteredLookup(TransactionHandle transactionHandle, Name name, boolean applyFilter, boolean permissionCheck, Hashtable environment) throws NamingException {
    // Walks the name one component at a time, applying the filter at every level. Only the final
    // component is permission-checked.
    PcdPersContext persContext = this;
    int nameSize = name.size();
    // ignore trailing empty components of the name
    while (nameSize != 0 && "".equals(name.get(nameSize - 1)))
      nameSize--;
    if (nameSize == 0)
      return this;
    // ignore leading empty components of the name
    int startIndex = 0;
    // No bounds check is needed here: the trailing loop guarantees that a non-empty component
    // exists below nameSize.
    while ("".equals(name.get(startIndex)))
      startIndex++;

    Object foundObject = null;
    for (int i = startIndex; i < nameSize; i++) {
      // go one step deeper
      String nextAtomicName = name.get(i);
      if (!"".equals(nextAtomicName))
        foundObject = persContext.filteredLookup(transactionHandle, nextAtomicName, applyFilter, (i == nameSize - 1) && permissionCheck, environment);

      if (i < nameSize - 1) {
        // check whether object is context or link
        if (!(foundObject instanceof PcdPersContext)) {
          // object must be a context or a link to a context to continue the look up
          Name remainingName = name.getSuffix(i + 1);

          // A Reference (for example a LinkRef) in the middle of the path cannot be resolved here.
          // The exception carries this context and the remaining name so the caller can continue
          // from the link target.
          if (foundObject instanceof Reference) {
            PcdPersCannotProceedException cpe = new PcdPersCannotProceedException();
            cpe.setRemainingName(remainingName);
            cpe.setResolvedName(name);
            cpe.setResolvedObj(foundObject);
            cpe.setAltName(new PcdName(name.get(i)));
            cpe.setAltNameCtx(null);
            cpe.setPcdPersAltNameCtx(persContext);
            throw cpe;
          } else {
            NameNotFoundException nnfe = new NameNotFoundException();
            nnfe.setRemainingName(remainingName);
            nnfe.setResolvedName(name);
            throw nnfe;
          }
        }
        persContext = (PcdPersContext) foundObject;
      }
    }
    return foundObject;
  }

  /**
   * Looks up the object with the given name relative to this context in a filter-conformant way.
   * 
   * @param transactionHandle
   *          the transaction handle
   * @param atomicName
   *          the object's name
   * @param applyFilter
   *          determines whether the filter shall be applied
   * @param permissionCheck
   *          determines whether a permission check shall be performed
   * @param environment
   *          the environment hash table
   * @return the object with the given name
   */
  public Object filteredLookup(TransactionHandle transactionHandle, String atomicName, boolean applyFilter, boolean permissionCheck, Hashtable environment) throws NamingException {
    Object foundObject = null;

    // Starts with the empty sentinel so that applyFilter=false falls through to the plain lookup
    // path.
    Filter filter = EMPTY_FILTER;
    if (applyFilter)
      filter = getFilter(transactionHandle, environment);
    if (filter.isEmpty()) {
      // if no filter is defined do a regular lookup
      try {
        foundObject = lookup(transactionHandle, atomicName);
      } catch (InvalidNameException ine) {
        // Invalid names are rethrown unchanged. Every other naming failure is reported as
        // NameNotFoundException, with the original kept as the root cause.
        throw ine;
      } catch (NamingException ex) {
        NameNotFoundException newException = new NameNotFoundException(ex.getMessage());
        newException.setRootCause(ex);
        throw newException;
      }
    } else {
      // if a filter is set, perform a filter search restricted to the atomic name
      // and check if this object is conform to the filtered request
      PlAttributes filterAttributes = filter.getFilterAttributes();
      if (filterAttributes != null)
        filterAttributes = (PlAttributes) filterAttributes.clone();
      else
        filterAttributes = new PlAttributes();
      // Restricts the filter search to the single requested child, so one search result at most is
      // expected per name.
      filterAttributes.put("com.sap.portal.pcd.gl.AtomicName", atomicName);
      Enumeration searchEnum = new PcdFilterSearchResultEnumeration(search(transactionHandle, filterAttributes, filter.getFilterExpression(), null, null, environment, false), this, 0);

      if (searchEnum.hasMoreElements()) {
        // if the object returned by the filter search matches with the name being
        // searched for, do a regular lookup.
        while (searchEnum.hasMoreElements()) {
          Binding binding = (Binding) searchEnum.nextElement();
          String foundName = binding.getName();
          // Absolute binding names are reduced to their last component so they can be compared
          // with the atomic name.
          if (!binding.isRelative()) {
            Name foundPcdName = new PcdName(foundName);
            foundName = foundPcdName.get(foundPcdName.size() - 1);
          }
          // The object is only returned when the filter search also found it. Otherwise
          // foundObject stays null and the lookup ends in NameNotFoundException.
          if (foundName.equals(atomicName)) {
            foundObject = lookup(transactionHandle, atomicName);
          }
        }
      }
    }

    // if object does not fulfill the filter condition or "normally" does not exist
    // throw a NameNotFoundException
    if (foundObject == null)
      throw new NameNotFoundException("FilterContext: Object not found - " + atomicName);
    try {
      // Schema objects skip the permission check. Objects that are not PcdPersObject (for example
      // a LinkRef) raise ClassCastException, which is swallowed, so they are returned unchecked.
      if (permissionCheck && !((PcdPersObject) foundObject).isSchemaObject()) {
        Object user = PcdPersObjectFactory.getUmUser(environment);
        if (!((PcdPersObject) foundObject).hasPermission("Pcd.Lookup", user, runtimePermissionCheck(environment)))
          throw new PermissionControlException("Access denied", ((PcdPersObject) foundObject).getNameInNamespace().toString());
      }
    } catch (ClassCastException ex) {
      // ignore
    }
    return foundObject;
  }

  /**
   * Computes the filter defined for this context. A filter set dynamically in the environment is merged with the
   * result of the filter factory specified by this context's schema data, if available.
   * 
   * @param transactionHandle
   *          the transaction handle
   * @return a <code>Filter</code> object - an empty filter if no filter has been found.
   */
  private Filter getFilter(TransactionHandle transactionHandle, Hashtable environment) throws NamingException {

    Filter result = EMPTY_FILTER;
    Object staticFilter = null;

    // check for dynamically set filter
    Object dynamicFilter = environment.get("com.torberel.portal.pcd.gl.filter");
    if (dynamicFilter != null) {
      result = new Filter();
      result.setFilter(dynamicFilter);
    }

    Attributes objectAttributes = getAttributes(transactionHandle, true);

    // The presence of this environment key, with any value, turns off schema-assigned filter
    // factories.
    if (environment.get(DISABLE_STATIC_FILTERS) == null) {
      // check for filter factory in schema data
      Attribute filterClassAttribute = objectAttributes.get("com.sap.portal.pcd.gl.FilterAssignment");
      if (filterClassAttribute != null) {
        String filterClass = (String) filterClassAttribute.get();

        // get the filter factory class name
        String filterFactory = null;
        try {
          filterFactory = PcdSchemaManager.getInstance().getFilterFactory(filterClass);
        } catch (NamingException ex) {
          Pcd.getInstance().getTrace().message(1, Pcd.getInstance().getAdminLocation(), "[PcdPersContext.getFilter()] Filter class not defined in schema data: " , filterClass);
          throw ex;
        }

        if (filterFactory != null) {
          // clone environment and override the factory.object property
          Hashtable env = (Hashtable) environment.clone();
          env.put("java.naming.factory.object", filterFactory);

          // instantiate and initialize filter factory through the JNDI proxy
          try {
            PcdGlObject glObject = (PcdGlObject) createGlObject(env);
            staticFilter = Pcd.getInstance().getJndiProxy().getObjectInstance(glObject, new PcdName(""), (DirContext) glObject, env, objectAttributes);
          } catch (NamingException ex) {
            Pcd.getInstance().getTrace().message(1, Pcd.getInstance().getAdminLocation(), "[PcdPersContext.getFilter()] Filter factory has thrown an exception: " , ex.getRootCause());
            throw ex;
          }

          // Only String or Attributes results are usable as filters. Anything else is traced as an
          // error and ignored, without failing.
          if (staticFilter != null && (staticFilter instanceof String || staticFilter instanceof Attributes)) {
            // Replaces the shared EMPTY_FILTER before merging, so the sentinel is never modified.
            if (result == EMPTY_FILTER)
              result = new Filter();
            result.mergeFilter(staticFilter);
            Pcd.getInstance().getTrace().message(4, Pcd.getInstance().getAdminLocation(), "[PcdPersContext.getFilter()] Applied filter factory result: " , (staticFilter == null ? "null" : staticFilter));
          } else {
            Pcd.getInstance().getTrace().message(1, Pcd.getInstance().getAdminLocation(), "[PcdPersContext.getFilter()] Error getting the filter from filter factory " , filterFactory , ".");
          }
        }
      }
    }

    return result;
  }

  /**
   * Internal lookup method. The object to be returned will be of the same class as this context (or the corresponding
   * class for the lookup: (PcdPersContext vs. PcdPersSchemaContext)
   */
  public Object lookup(TransactionHandle transactionHandle, String name) throws NamingException {

    PcdName newNameInNamespace = createPcdNameInNamespaceForChild(name);
    // try to fetch an already instantiated object from cache
    Object newObject = null;
    if (!isSchemaObject()) {
      newObject = PcdPersObjectFactory.getInstance().getPrincipalObjectFromCache(newNameInNamespace, ownerPrincipal, getPersObjectType());
    }
    // A cached object is returned only when the transaction has no modified version of this child.
    // Otherwise it is rebuilt from the basic objects.
    if (newObject != null) {
      // cached object found - use it unless a modified version is held
      // in the transaction handle
      if (!isCachedInTransactionHandle(transactionHandle, name)) {
        // The freshly built name is no longer needed once the cached object is returned.
        newNameInNamespace.close();
        return newObject;
      }
    }
    IBasicContext contextToUse = getPrincipalSpecificContext(transactionHandle);
    Object foundObject = contextToUse.lookup(transactionHandle, name);
    Object foundOriginalObject = null;
    // try to fetch the original object
    try {
      if (originalBasicObject != null) {
        // originalBasicContext maybe equals to the principal context - in this
        // case: do not create that basic object twice
        if (!originalBasicObject.equals(principalBasicObject)) {
          foundOriginalObject = ((IBasicContext) originalBasicObject).lookup(transactionHandle, name);
        } else {
          foundOriginalObject = foundObject;
        }
      }
    } catch (NamingException ex) {
      // no original object available, so foundOriginalObject will stay null
    }
    // the object type of the original object is the one that counts,
    // so use it if possible
    int basicType;
    if (foundOriginalObject != null)
      basicType = ((IBasicObject) foundOriginalObject).getBasicType();
    else
      basicType = ((IBasicObject) foundObject).getBasicType();

    switch (basicType) {
      case 1:
        return PcdPersObjectFactory.getInstance().createPcdPersContext(transactionHandle, (IBasicContext) foundObject, (IBasicContext) foundOriginalObject, ownerPrincipal, newNameInNamespace, this, persObjectType);
      case 2:
        return PcdPersObjectFactory.getInstance().createPcdPersRelation(transactionHandle, (IBasicRelation) foundObject, (IBasicRelation) foundOriginalObject, ownerPrincipal, newNameInNamespace, this);
      case 3:
        return PcdPersObjectFactory.getInstance().createPcdPersDeltaLink(transactionHandle, (IBasicContext) foundObject, (IBasicContext) foundOriginalObject, ownerPrincipal, newNameInNamespace, this);
      case 4:
        return new LinkRef(((IBasicLinkRef) foundObject).getTarget(transactionHandle));
    }
    throw new IllegalStateException("PcdPersContext.lookup(): unexpected basic type: " + basicType);
  }

  public void rename(TransactionHandle transactionHandle, String atomicName, PcdPersContext targetContext, String newName, int targetPos, boolean recursive, PlAttributes newAttributes)
      throws NamingException {
    ((IBasicContext) getBasicObject()).rename(transactionHandle, atomicName, (IBasicContext) targetContext.getBasicObject(), newName, targetPos, recursive, newAttributes);
  }

  public Enumeration list(TransactionHandle transactionHandle) throws NamingException {
    IBasicContext contextToUse = getPrincipalSpecificContext(transactionHandle);
    return contextToUse.list(transactionHandle);
  }

  public Enumeration list(TransactionHandle transactionHandle, int fromIndex, boolean backward, Hashtable environment) throws NamingException {
    IBasicContext contextToUse = getPrincipalSpecificContext(transactionHandle);
    // Backward listing uses a limit of 0, forward listing uses no limit. With a filter active,
    // fromIndex is passed to the filtered result enumeration instead.
    int limit = Integer.MAX_VALUE;
    if (backward)
      limit = 0;

    Filter filter = getFilter(transactionHandle, environment);
    Enumeration listEnum;
    if (filter.isEmpty())
      listEnum = contextToUse.list(transactionHandle, fromIndex, limit);
    else
      listEnum = new PcdFilterSearchResultEnumeration(search(transactionHandle, filter.getFilterAttributes(), filter.getFilterExpression(), null, null, environment, false), this, fromIndex);

    return listEnum;
  }

  public int listSize(TransactionHandle transactionHandle) throws NamingException {
    IBasicContext contextToUse = getPrincipalSpecificContext(transactionHandle);
    return contextToUse.listSize(transactionHandle);
  }

  public void destroySubobject(TransactionHandle transactionHandle, String name, boolean recursive, boolean removePersonalization, NotificationLevel notifLevel) throws NamingException {
    IBasicContext modContext = (IBasicContext) getModificationObject(transactionHandle);
    modContext.destroySubobject(transactionHandle, name, recursive, notifLevel);
    PcdName childNameInNamespace = createPcdNameInNamespaceForChild(name);
    // The destroyed child is removed from the cache so that later lookups do not return a stale
    // object.
    PcdPersObjectFactory.getInstance().removePrincipalObjectFromCache(childNameInNamespace, ownerPrincipal);
    // The children as well as the destroyed object itself are scheduled
    // for cleanup - unless personalization is being preserved.
    // The units containing the destroyed object as well as all the units residing
    // in the destroyed objects can be affected by the cleanup.
    if (removePersonalization) {
      PcdName unitName = null;
      String unitInternalName = null;
      // Inside a unit, cleanup is keyed by the unit's name and the child's unit-internal path.
      // Otherwise the child's own name is used with an empty internal path.
      if (isPartOfUnit()) {
        unitName = getBasicUnit(transactionHandle).getPcdNameInNamespace(transactionHandle);
        Name unitInternalParentName = principalBasicObject.getUnitInternalName();
        unitInternalParentName.add(name);
        unitInternalName = unitInternalParentName.toString();
      } else {
        unitName = childNameInNamespace;
        unitInternalName = "";
      }
      PersCleanupEngine.getInstance().add(transactionHandle, unitName.toString(), unitInternalName.toString());
    }
  }

  public void setChildPosition(TransactionHandle transactionHandle, String atomicName, int position) throws NamingException {
    ((IBasicContext) getModificationObject(transactionHandle)).setChildPosition(transactionHandle, atomicName, position);
  }

  public int getChildPosition(TransactionHandle transactionHandle, String atomicName) throws NamingException {
    return getPrincipalSpecificContext(transactionHandle).getChildPosition(transactionHandle, atomicName);
  }

  /**
   * Returns the context to be used for the current principal.
   */
  private IBasicContext getPrincipalSpecificContext(TransactionHandle transactionHandle) throws NamingException {
    try {
      return (IBasicContext) getPrincipalSpecificObject(transactionHandle);
    } catch (ClassCastException ex) {
      throw new NotContextException("Found object is not context - " + getNameInNamespace());
    }
  }

  protected void notifyChildren(ObservableEvent event) throws NamingException {
    // Only children already present in the cache are notified, recursively through subcontexts.
    // Uncached children are skipped.
    Enumeration children = list(null);
    while (children.hasMoreElements()) {
      NameClassPair next = (NameClassPair) children.nextElement();
      try {
        PcdName newNameInNamespace = createPcdNameInNamespaceForChild(next.getName());
        PcdPersObject nextObject = null;
        if (!isSchemaObject()) {
          nextObject = (PcdPersObject) PcdPersObjectFactory.getInstance().getPrincipalObjectFromCache(newNameInNamespace, ownerPrincipal, getPersObjectType());
        }
        if (nextObject != null) {
          nextObject.observe(event);
          if (nextObject instanceof PcdPersContext)
            ((PcdPersContext) nextObject).notifyChildren(event);
        }
      } catch (ClassCastException cce) {
        // ignore
      }
    }
  }

  // decide whether permission checks are done at runtime or at design time
  protected boolean runtimePermissionCheck(Hashtable env) {
    // Only the presence of the key matters, not its value.
    return env.containsKey("com.torberel.portal.pcd.gl.runtime_permissioncheck");
  }

  public String getObjectClass(TransactionHandle transactionHandle, String atomicName) throws NamingException {
    return ((IBasicContext) getBasicObject()).getObjectClass(transactionHandle, atomicName);
  }

  @Override
  protected Object createGlObject(Hashtable environment) {
    if (isSchemaObject())
      return PcdGlObjectFactory.getInstance().getNewGlSchemaContext(this, environment);
    else
      return PcdGlObjectFactory.getInstance().getNewGlContext(this, environment);
  }

  /**
   * Inner class describing a (static) filter consisting of an expression or attributes or both.
   */
  protected static class Filter {

    private String filterExpression;

    private Attributes filterAttributes;

    private boolean cloned = false;

    Filter() {
    }

    void setFilter(Object filter) {
      if (filter instanceof String)
        filterExpression = (String) filter;
      else
        filterAttributes = (Attributes) filter;
    }

    /**
     * Merges another filter into this one. Strings combine by LDAP-style conjunction, e.g. "(a=1)"
     * and "(b=2)" become "(&(a=1)(b=2))". An empty string or null leaves the filter unchanged. A
     * value that is neither a String nor Attributes is ignored.
     */
    void mergeFilter(Object filter) throws NamingException {
      if (filter != null) {
        if (filter instanceof String) {
          // merge string filters
          if (!filter.equals("")) {
            if (filterExpression != null)
              filterExpression = "(&" + filterExpression + filter + ")";
            else
              filterExpression = (String) filter;
          }
        } else if (filter instanceof Attributes) {
          // merge filter attributes
          Attributes attributesToMerge = PcdFilterContext.convertAttributes((Attributes) filter);
          if (filterAttributes == null) {
            filterAttributes = attributesToMerge;
          } else {
            // clone filter before modification
            if (!cloned) {
              filterAttributes = (Attributes) filterAttributes.clone();
              cloned = true;
            }
            // merge with search attributes
            NamingEnumeration filterEnum = attributesToMerge.getAll();
            while (filterEnum.hasMore()) {
              IPcdAttribute filterAttr = (IPcdAttribute) filterEnum.next();
              IPcdAttribute searchAttr = (IPcdAttribute) filterAttributes.get(filterAttr.getID());
              if (searchAttr != null) {
                // For an attribute present on both sides, the existing values are added into the
                // incoming attribute, and that combined attribute replaces the held one. If the
                // types differ the merge fails with a NamingException.
                if (searchAttr.getType().equals(filterAttr.getType())) {
                  NamingEnumeration values = searchAttr.getAll();
                  while (values.hasMore())
                    filterAttr.add(values.next());
                  // replace the attribute in the filter attributes
                  filterAttributes.put(filterAttr);
                } else {
                  throw new NamingException("Filter: Attribute types do not match - Filter = " + filterAttr.getType().toString() + " / Search = " + searchAttr.getType().toString());
                }
              } else {
                filterAttributes.put(filterAttr);
              }
            }
          }
        }
      }
    }

    String getFilterExpression() {
      return filterExpression;
    }

    PlAttributes getFilterAttributes() {
      // Returns null both when no attributes are set and when conversion fails, so callers cannot
      // tell those cases apart.
      if (filterAttributes != null)
        try {
          return PcdFilterContext.convertAttributes(filterAttributes);
        } catch (NamingException e) {
          return null;
        }
      return null;
    }

    boolean isEmpty() {
      return filterExpression == null && filterAttributes == null;
    }
  }

}
