/*
 * Exposes one principal's personalization entries as a JNDI Context under the "pcdpers:" scheme. A
 * caller's entry name is first mapped to a shadow object id and looked up in the personalization
 * object context below the backing PcdPersContext. That lookup gives a delta link, and the link's
 * target name is resolved through a new InitialContext built on the regular PCD factory. Listing
 * walks the same object context and reports link targets instead of stored names. Deletion runs in
 * its own transaction, bind, rebind and createSubcontext are refused, and rename is passed to a
 * freshly obtained personalization root context.
 */
package com.torberel.portal.pcd.gl.pers;

import com.torberel.portal.pcd.gl.IBasicContext;
import com.torberel.portal.pcd.gl.IDeltaLink;
import com.torberel.portal.pcd.gl.PcdGlObject;
import com.torberel.portal.pcd.gl.PcdNameParser;
import com.torberel.portal.pcd.gl.PcdPersContext;
import com.torberel.portal.pcd.gl.PcdPersDeltaLink;
import com.torberel.portal.pcd.gl.PcdPersObjectFactory;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.PermissionControlException;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandleWrapper;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.NoSuchElementException;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameClassPair;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

public class PcdPersUserContext extends PcdGlObject implements Context, Cloneable {

    /**
     * Principal name given at construction; it is the access URL suffix and the name in namespace,
     * and lookup compares it with getUserId() when checking permissions.
     */
    private String principalName;

    /**
     * Reads one element ahead: hasMore finds the next delta link that has a target and buffers its
     * target name in next, and next() hands it out through convertNext.
     */
    private class UserObjectNamingEnumeration implements NamingEnumeration {

        /**
         * Target name already found by hasMore but not yet returned; null means nothing is
         * buffered and the underlying enumeration must be advanced.
         */
        protected String next = null;

        protected Enumeration enumeration;

        protected PcdPersUserContext parent;

        protected TransactionHandle transactionHandle;

        public UserObjectNamingEnumeration(TransactionHandle transactionHandle,
                PcdPersUserContext parentCtx, Enumeration actEnum) {
            this.enumeration = actEnum;
            this.parent = parentCtx;
            this.transactionHandle = transactionHandle;
        }

        /**
         * Clearing next after conversion makes the following hasMore call advance the underlying
         * enumeration; without it the same element would repeat forever. When nothing is left this
         * throws the unchecked NoSuchElementException rather than a NamingException.
         */
        public Object next() throws NamingException {

            if (hasMore()) {
                NameClassPair newNameClassPair = convertNext();
                // now the next entry is used
                next = null;
                // return the converted information about the next
                // element in the enumeration
                return newNameClassPair;
            } else {
                throw new NoSuchElementException("No more elements.");
            }
        }

        /**
         * The reported name is the link's target name, not the shadow id from the raw enumeration,
         * and the class name is always IDeltaLink's whatever the target holds.
         */
        protected NameClassPair convertNext() throws NamingException {
            NameClassPair newNameClassPair = new NameClassPair(next,
                    IDeltaLink.class.getName());
            return newNameClassPair;
        }

        public boolean hasMore() throws NamingException {

            // Calling hasMore repeatedly without next() returns true each time and consumes no
            // further raw elements.
            if (next != null) {
                return true;
            }

            // advance to the next delta link that has a target
            while (enumeration.hasMoreElements()) {

                // The object context is looked up again on every pass, using the transaction
                // handle captured when the enumeration was built.
                PcdPersContext objectContext = (PcdPersContext) ((PcdPersContext) parent
                        .getPersObject())
                        .lookup(transactionHandle,
                                PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
                // Raw entries are shadow ids; each must be resolved to its delta link before its
                // target can be read.
                NameClassPair nextElement = (NameClassPair) enumeration
                        .nextElement();
                PcdPersDeltaLink userObjectDeltalink = (PcdPersDeltaLink) objectContext
                        .lookup(transactionHandle, nextElement.getName());
                Name dlTarget = userObjectDeltalink
                        .getTarget(transactionHandle);
                // Links with a null target are skipped, so this enumeration can yield fewer
                // elements than the raw one; for example, three raw entries where one link has no
                // target give two results.
                if (dlTarget != null) {
                    next = dlTarget.toString();
                    return true;
                }

            }

            // Reached only after the raw enumeration runs out with no further targeted link, so
            // next is still null here.
            if (next == null)
                return false;
            else
                return false;

        }

        public void close() throws NamingException {

        }

        /**
         * Enumeration adapter: a NamingException raised while advancing is reported as the end of
         * the enumeration.
         */
        public boolean hasMoreElements() {

            try {
                return hasMore();
            }
            catch (NamingException e) {
                return false;
            }
        }

        /**
         * Enumeration adapter: a NamingException from next() surfaces as NoSuchElementException,
         * so callers cannot tell a resolution failure from exhaustion.
         */
        public Object nextElement() {

            try {
                return next();
            }
            catch (NamingException e) {
                throw new NoSuchElementException("No more elements.");
            }
        }

    }


    /**
     * Same traversal as the naming enumeration, but each element is returned as a Binding that
     * carries the resolved target object.
     */
    private class UserObjectBindingEnumeration extends UserObjectNamingEnumeration {

        public UserObjectBindingEnumeration(TransactionHandle transactionHandle,
                PcdPersUserContext parentCtx, Enumeration actEnum) {
            super(transactionHandle, parentCtx, actEnum);
        }

        /*
         * (non-Javadoc)
         *
         * @see com.torberel.portal.pcd.gl.pers.PcdPersUserContext.UserObjectNamingEnumeration#convertNext()
         */

        protected NameClassPair convertNext() throws NamingException {

            Binding binding = new Binding(next,
                    IDeltaLink.class.getName());
            // Calls the parent's full lookup(String) on each target name, so every element goes
            // through that method's permission checks, shadow-id mapping and delta-link resolution
            // while the caller iterates.
            Object pcdTargetContext = parent.lookup(next);
            binding.setObject(pcdTargetContext);
            return binding;
        }

    }

    /**
     * Constructor.
     *
     * @param transactionHandle
     *            The transaction handle within which to create the
     *            personalization context.
     * @param env
     *            The env containing the information about which PCD to access.
     * @param nameInNamespace
     *            The principal name of this user context.
     * @param basicContext
     *            The backing object for this object.
     * @param parent
     *            This personalization provider root context.
     * @exception NamingException
     *                if the referenced pcd is not found or if a resolution error
     *                occurs.
     */

    public PcdPersUserContext(TransactionHandle transactionHandle, Hashtable env,
            String nameInNamespace, IBasicContext basicContext,
            PcdPersRootContext parent) throws NamingException {

        // The backing PcdPersContext gets basicContext for two of its arguments, a principal
        // obtained with a null UM object, the basic context's name, and the root's pers object as
        // its parent, which places this user context beneath the root.
        environment = env;
        principalName = nameInNamespace;
        persObject = new PcdPersContext(transactionHandle, basicContext,
                basicContext, Pcd.getInstance().getPrincipalFactory().getPrincipalByUmObject(null),
                basicContext.getName(), (PcdPersContext) parent.getPersObject());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torberel.portal.pcd.gl.PcdGlObject#getAccessUrl()
     */
    public String getAccessUrl() {
        // For a principal name "user1" this gives "pcdpers:user1".
        return PcdPersURLContext.PCDPERS_SCHEMA_PREFIX + principalName;
    }

    public void close() throws NamingException {

    }

    public void destroySubcontext(String name) throws NamingException {

        // Permission is checked before any transaction is opened; a failure is logged to the
        // security category with object, permission and user, then thrown.
        if (!hasPermission("Pcd.Delete")) {
            SYS_SEC_CATEGORY.warningT(
                    LOCATION,
                    "Permission check failed - Object {0}, Permissions: {1}, Principal: {2}",
                    new Object[] { getNameInNamespace(), "Pcd.Delete",
                            getUserName() });
            throw new PermissionControlException(
                    "Access to personalization data denied", getNameInNamespace());
        }

        // Entries are stored under shadow object ids, so the caller's name must be mapped the same
        // way lookup maps it.
        String hashedName = PcdPersObjectFactory.getInstance()
                .getShadowObjectId(name);

        // Unlike lookup, which only fetches the current handle, deletion requires a handle for the
        // UM user through a wrapper that allows commit, rollback and leave.
        TransactionHandleWrapper handleWrapper = TransactionHandleFactory
                .getInstance().requireTransactionHandle(getUmUser());

        TransactionHandle transactionHandle = handleWrapper.getHandle();

        try {
            PcdPersContext objectContext = (PcdPersContext) ((PcdPersContext) persObject)
                    .lookup(
                            transactionHandle,
                            PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);

            // A NamingException from the delete is rolled back before being rethrown; commit is
            // reached only when the delete succeeds, and leave in the finally runs on every path.
            try {
                objectContext.destroySubobject(transactionHandle, hashedName,
                        true, false, NotificationLevel.FULL_NOTIFICATION);
            }
            catch (NamingException ex) {
                handleWrapper.rollback();
                throw ex;
            }

            handleWrapper.commit();
        }
        finally {
            handleWrapper.leave();
        }
    }

    /**
     * Unbind is the same as destroySubcontext, including the Pcd.Delete check and the transaction
     * handling.
     */
    public void unbind(String name) throws NamingException {
        destroySubcontext(name);
    }

    public void destroySubcontext(Name name) throws NamingException {
        destroySubcontext(name.toString());
    }

    public void unbind(Name name) throws NamingException {
        unbind(name.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookup(java.lang.String)
     */
    public Object lookup(String name) throws NamingException {
        return lookup(name, true);
    }

    /**
     * The empty name is handled before any permission check, so it needs neither Pcd.Lookup nor a
     * principal match.
     */
    public Object lookup(String name, boolean permissionCheck)
            throws NamingException {

        TransactionHandle transactionHandle = TransactionHandleFactory
                .getInstance().getTransactionHandle();

        if ("".equals(name)) {

            // If the name is empty return clone of this object.
            PcdPersUserContext result = null;
            try {
                // Object.clone is shallow, so the copy shares persObject; the environment table
                // alone is cloned so that addToEnvironment or removeFromEnvironment on the copy
                // leaves this context unchanged.
                result = (PcdPersUserContext) clone();
                result.environment = (Hashtable) result.environment.clone();
                return result;
            }
            catch (CloneNotSupportedException e) {
                // This can not happen
                throw new PcdRuntimeException(e);
            }
        }

        // With permissionCheck false both checks are skipped; otherwise the caller needs
        // Pcd.Lookup and also a user id equal to this context's principal name.
        if (permissionCheck && !hasPermission("Pcd.Lookup")) {
            throw new PermissionControlException(
                    "Access to personalization data denied", getNameInNamespace());
        }

        if (permissionCheck && !principalName.equals(getUserId())) {
            throw new PermissionControlException(
                    "Access to personalization data denied", getNameInNamespace());
        }

        PcdPersContext objectContext = (PcdPersContext) ((PcdPersContext) persObject)
                .lookup(transactionHandle, PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);

        String hashedName = PcdPersObjectFactory.getInstance()
                .getShadowObjectId(name);

        // The stored object is a delta link; only its target name leads to the actual content in
        // the regular PCD.
        PcdPersDeltaLink persDeltaLink = (PcdPersDeltaLink) objectContext
                .lookup(transactionHandle, hashedName);
        Name dlTarget = persDeltaLink.getTarget(transactionHandle);

        // The environment is copied so that switching the factory and adding the principal key do
        // not change this context's own environment.
        Hashtable env = (Hashtable) environment.clone();
        Object securityPrincipal = env.get(Context.SECURITY_PRINCIPAL);

        // set the new context to the regular PCD
        env.put(Context.INITIAL_CONTEXT_FACTORY,
                "com.torberel.portal.pcd.gl.PcdInitialContextFactory");

        // The caller's security principal is passed on under a separate personalization key only
        // when one is set.
        if (securityPrincipal != null) {
            env.put("com.torberel.portal.pcd.gl.personalization_principal", securityPrincipal);
        }

        InitialContext pcdInitialContext = new InitialContext(env);

        // The result is whatever the regular PCD returns for the target name.
        return pcdInitialContext.lookup(dlTarget);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#lookupLink(java.lang.String)
     */
    public Object lookupLink(String name) throws NamingException {
        // Links are followed, so this returns the same object as lookup, with the same permission
        // checks.
        return lookup(name);
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#removeFromEnvironment(java.lang.String)
     */
    public Object removeFromEnvironment(String propName) throws NamingException {
        // Returns the previous value of the property, or null if it was absent.
        return environment.remove(propName);
    }

    public void bind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("bind() is not supported.");
    }

    public void rebind(String name, Object obj) throws NamingException {
        throw new OperationNotSupportedException("rebind() is not supported.");
    }

    public Object lookup(Name name) throws NamingException {
        return lookup(name.toString());
    }

    public Object lookupLink(Name name) throws NamingException {
        return lookupLink(name.toString());
    }

    public void bind(Name name, Object obj) throws NamingException {
        bind(name.toString(), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException {
        rebind(name.toString(), obj);
    }

    public void rename(String oldName, String newName) throws NamingException {

        // A root context is obtained from a new factory with this context's environment, and the
        // rename runs there scoped to this principal.
        PcdPersRootContext persRoot = (PcdPersRootContext) (new PcdPersInitialContextFactory())
                .getInitialContext(getEnvironment());

        persRoot.rename(oldName, newName, principalName, false);
    }

    public Context createSubcontext(String name) throws NamingException {
        throw new OperationNotSupportedException(
                "createSubcontext() is not supported.");
    }

    public Context createSubcontext(Name name) throws NamingException {
        return createSubcontext(name.toString());
    }

    public void rename(Name oldName, Name newName) throws NamingException {
        rename(oldName.toString(), newName.toString());
    }

    /**
     * The name argument is ignored; every call returns a new PcdNameParser.
     */
    public NameParser getNameParser(String name) throws NamingException {
        return new PcdNameParser();
    }

    public NameParser getNameParser(Name name) throws NamingException {
        return getNameParser(name.toString());
    }

    /**
     * The name argument is ignored, so this always lists this principal's entries; only Pcd.Lookup
     * is checked here, and elements are resolved lazily while iterating.
     */
    public NamingEnumeration list(String name) throws NamingException {

        if (!hasPermission("Pcd.Lookup")) {
            throw new PermissionControlException(
                    "Access to personalization data denied", getNameInNamespace());
        }

        TransactionHandle transactionHandle = TransactionHandleFactory
                .getInstance().getTransactionHandle();
        PcdPersContext objectContext = (PcdPersContext) ((PcdPersContext) persObject)
                .lookup(transactionHandle,
                        PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
        return new UserObjectNamingEnumeration(transactionHandle, this,
                objectContext.list(transactionHandle));
    }

    /**
     * Like list, but each element is resolved through lookup as it is read, so per-element
     * permission checks or resolution errors show up during iteration rather than here.
     */
    public NamingEnumeration listBindings(String name) throws NamingException {

        if (!hasPermission("Pcd.Lookup")) {
            throw new PermissionControlException(
                    "Access to personalization data denied", getNameInNamespace());
        }

        TransactionHandle transactionHandle = TransactionHandleFactory
                .getInstance().getTransactionHandle();
        PcdPersContext objectContext = (PcdPersContext) ((PcdPersContext) persObject)
                .lookup(transactionHandle,
                        PcdPersObjectFactory.PERSONALIZATION_OBJECT_CONTEXT);
        return new UserObjectBindingEnumeration(transactionHandle, this,
                objectContext.list(transactionHandle));
    }

    public NamingEnumeration list(Name name) throws NamingException {
        return list(name.toString());
    }

    public NamingEnumeration listBindings(Name name) throws NamingException {
        return listBindings(name.toString());
    }

    /*
     * (non-Javadoc)
     *
     * @see javax.naming.Context#addToEnvironment(java.lang.String,
     *      java.lang.Object)
     */
    public Object addToEnvironment(String propName, Object propVal)
            throws NamingException {
        return environment.put(propName, propVal);
    }

    /**
     * Both strings are parsed with the PCD name parser and joined with the prefix first; a prefix
     * parsed to components [a] and a name parsed to [b] give [a, b].
     */
    public String composeName(String name, String prefix)
            throws NamingException {
        NameParser nameParser = getNameParser("");
        Name newName = nameParser.parse(name);
        Name newPrefix = nameParser.parse(prefix);
        return composeName(newName, newPrefix).toString();
    }

    public Name composeName(Name name, Name prefix) throws NamingException {

        // Builds a new CompositeName, so neither argument is modified.
        Name newName = new CompositeName();
        newName.addAll(prefix);
        newName.addAll(name);
        return newName;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torberel.portal.pcd.gl.PcdGlObject#getNameInNamespace()
     */
    public String getNameInNamespace() {
        return principalName;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torberel.portal.pcd.gl.PcdGlObject#getSchemaUrl()
     */
    public String getSchemaUrl() {
        // Returns only the scheme prefix, without the principal name that getAccessUrl appends.
        return PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
    }
}
