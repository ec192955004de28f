/*
 * Manages per-principal personalization objects. It builds personalized contexts, delta links and
 * relations, and keeps them in soft caches. Each cache is keyed by object name, with entries keyed
 * by the principal's UM id. It also reads and creates each principal's personalization store root
 * and its Objects subcontext under the user root. When root caching is off, principals found
 * without a root are remembered for 60 seconds so repeated lookups are skipped. Cloning copies
 * personalizations between principals and then notifies the cached targets through a translator.
 * init must run before any cache or root method, because the caches, translator and bounded map
 * are created there.
 */
package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.gl.admin.GlConfiguration;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.notif.IObservable;
import com.torberel.portal.pcd.gl.notif.IObserver;
import com.torberel.portal.pcd.gl.notif.ObservableEvent;
import com.torberel.portal.pcd.gl.pers.PcdPersInitialContextFactory;
import com.torberel.portal.pcd.gl.pers.PcdPersURLContext;
import com.torberel.portal.pcd.gl.ucd.UcdPersContext;
import com.torberel.portal.pcd.gl.ucd.UcdRootInitialContextFactory;
import com.torberel.portal.pcd.gl.ucd.UcdRootPersContext;
import com.torberel.portal.pcd.gl.util.WeakSet;
import com.torberel.portal.pcd.gl.xfs.BasicFactory;
import com.torberel.portal.pcd.gl.xfs.notif.NotificationLevel;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.umwrapper.IPcdPrincipalListener;
import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.softcache.IKeyFactory;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.ISoftCaches;
import com.torberel.portal.softcache.ISoftCachesAdministration;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * Singleton that also acts as a principal listener, so principal removal can delete that
 * principal's stored personalizations.
 */
public class PcdPersObjectFactory implements IPcdPrincipalListener {
    private static final PcdPersObjectFactory INSTANCE = new PcdPersObjectFactory();

    /**
     * Application name under which init obtains this factory's own soft-caches instance from the
     * cache administration.
     */
    private static final String PERSONALIZATION_APPLICATION_NAME = "principal_caches";

    /**
     * Name of the child context under a principal root that holds the personalized object entries.
     */
    public static String PERSONALIZATION_OBJECT_CONTEXT = "Objects";

    /**
     * Attribute written on each principal root holding the raw principal id;
     * searchPersonalizingPrincipals reads it back to report unencoded user names.
     */
    public static String PERSONALIZATION_USER_NAME = "com.sap.pcd.gl.UserName";

    public static String PERSONALIZATION_UPDATE = "com.sap.pcd.gl.PersonalizationUpdate";

    /**
     * Object type codes passed to createPcdPersContext and the cache methods; schema and GL types
     * share the plain context class, while the two UCD types are never cached.
     */
    public final static int SCHEMA_PERS_TYPE = 1;

    public final static int GL_PERS_TYPE = 2;

    public final static int UCD_PERS_TYPE = 3;

    public final static int UCD_ROOT_PERS_TYPE = 4;

    private static String PERSONALIZATION_UPDATE_FINISHED = "com.sap.pcd.gl.PersonalizationUpdateFinished";

    /**
     * Event that NotificationTranslator sends to each collected target, whatever event it observed
     * itself.
     */
    public static ObservableEvent EVENT_PERSONALIZATION_ADDED = new ObservableEvent(
            "com.sap.pcd.gl.PersonalizationAdded");

    private ISoftCaches objectCaches;

    /**
     * Bounded map from raw principal id to the time (ms) a lookup found no root; only consulted
     * when root caching is off in GlConfiguration.
     */
    private LinkedHashMap usersWithoutPersCache = null;

    /**
     * Capacity of usersWithoutPersCache; once exceeded, the entry inserted earliest is evicted.
     */
    private int USERS_WITHOUT_PERS_CACHE_SIZE = 1000;

    /**
     * Window during which a remembered missing root is trusted: with the entry at t=0,
     * getPrincipalRoot at 59999 ms returns null without lookup, and at 60001 ms it drops the entry
     * and checks again.
     */
    private int USERS_WITHOUT_PERS_TIMEOUT = 60 * 1000; // millisec.

    /**
     * Collects personalized objects whose data was filled by clonePersonalization and, on the next
     * observed event, tells each of them that personalization was added.
     */
    class NotificationTranslator implements IObserver {
        private WeakSet notificationTargets = new WeakSet();

        /**
         * Called from clonePersonalization for each cached object of a target principal whose
         * entry was copied.
         */
        public void add(PcdPersObject notificationTarget) {
            notificationTargets.add(notificationTarget);
        }

        /**
         * Each target is removed from the set before it is notified, so a target is told at most
         * once per add. Contexts also forward the event to their children.
         */
        public void observe(ObservableEvent event) {
            if (!notificationTargets.isEmpty()) {
                Iterator objectsToNotify = notificationTargets.iterator();
                while (objectsToNotify.hasNext()) {
                    PcdPersObject persObject = (PcdPersObject) objectsToNotify
                            .next();
                    notificationTargets.remove(persObject);
                    try {
                        persObject.observe(PcdPersObjectFactory.EVENT_PERSONALIZATION_ADDED);
                        if (persObject instanceof PcdPersContext) {
                            ((PcdPersContext) persObject).notifyChildren(PcdPersObjectFactory.EVENT_PERSONALIZATION_ADDED);
                        }
                    } catch (NamingException ex) {
                        // A failed notification is traced at level 2 and the loop continues with
                        // the remaining targets.
                        Pcd.getInstance().getTrace().message(
                                2,
                                Pcd.getInstance().getAdminLocation(),
                                "[PcdPersObjectFactory.clonePersonalization()] Notification failed: ",
                                ex);
                    }
                }
            }
        }
    }

    private NotificationTranslator notificationTranslator = null;

    /**
     * Turns cache names into PcdName ids and leaves object ids, the principals' UM ids, unchanged.
     * A name that PcdName cannot parse stays a plain String.
     */
    private IKeyFactory keyFactory = new IKeyFactory() {
        public Object getCacheId(String cacheName) {
            try {
                return new PcdName(cacheName);
            } catch (NamingException e) {
                return cacheName;
            }
        }

        public Object getObjectId(String objectId) {
            return objectId;
        }
    };

    private PcdPersObjectFactory() {
    }

    public static PcdPersObjectFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Looks up the cache for the object name without creating it, then the entry for the
     * principal's UM id. Returns null for the UCD types, for a missing cache or for a missing
     * entry.
     */
    public Object getPrincipalObjectFromCache(PcdName nameInNamespace,
                                              IPortalPrincipal principal, int persObjectType) throws NamingException {
        // UCD entries and UCD roots are not cached
        if (persObjectType == UCD_PERS_TYPE || persObjectType == UCD_ROOT_PERS_TYPE)
            return null;
        // Passing false means a name that was never cached yields null here rather than a new
        // empty cache.
        ISoftCache objectCache = objectCaches.getCache(nameInNamespace, false);
        if (objectCache != null) {
            return objectCache.get(principal.getUmId());
        }
        return null;
    }

    /**
     * Caches only when no transaction handle is given, so objects built inside a transaction are
     * never stored. A PcdPersObject is also skipped when it is a schema object, is not valid, or
     * is of either UCD type.
     */
    public void putPrincipalObjectIntoCache(TransactionHandle transactionHandle,
                                            PcdName nameInNamespace, IPortalPrincipal principal, Object obj)
            throws NamingException {
        if (transactionHandle == null) {
            try {
                PcdPersObject persObject = (PcdPersObject) obj;
                // don't cache if has no data, is a (root of a) ucd or not
                // valid
                if (persObject.isSchemaObject
                        || !persObject.isValid(transactionHandle)
                        || persObject.getPersObjectType() == UCD_PERS_TYPE || persObject.getPersObjectType() == UCD_ROOT_PERS_TYPE)
                    return;
            } catch (ClassCastException ex) {
                // not a PcdPersObject -> cache it without further checks
            }
            // Passing true creates the per-name cache on first put; the entry key is the
            // principal's UM id.
            ISoftCache objectCache = objectCaches
                    .getCache(nameInNamespace, true);
            objectCache.put(principal.getUmId(), obj);
        }
    }

    /**
     * Uses getCache with true, so removing from a name that was never cached creates an empty
     * cache for it.
     */
    public void removePrincipalObjectFromCache(PcdName nameInNamespace,
                                               IPortalPrincipal principal) throws NamingException {
        ISoftCache objectCache = objectCaches.getCache(nameInNamespace, true);
        objectCache.remove(principal.getUmId());
    }

    /**
     * Sends the event for the principal's UM id through the existing cache for the name; if no
     * cache exists, nothing is sent.
     */
    public void createNotification(PcdName nameInNamespace,
                                   IPortalPrincipal principal, String event) throws NamingException {
        ISoftCache objectCache = objectCaches.getCache(nameInNamespace, false);
        if (objectCache != null) {
            objectCache.createNotification(1,
                    principal.getUmId(), event);
            objectCache.notify(event, principal.getUmId());
        }
    }

    /**
     * Chooses the context class by object type and caches the result only for a non-null
     * principal. An unknown type throws RuntimeException before anything is cached.
     */
    public PcdPersContext createPcdPersContext(
            TransactionHandle transactionHandle,
            IBasicContext principalContext, IBasicContext originalContext,
            IPortalPrincipal principal, PcdName name,
            PcdPersContext parentContext, int objectType) throws NamingException {
        PcdPersContext newContext = null;
        switch (objectType) {
        // Schema and GL types fall through to the same plain PcdPersContext.
        case SCHEMA_PERS_TYPE:
        case GL_PERS_TYPE:
            newContext = new PcdPersContext(transactionHandle, principalContext,
                    originalContext, principal, name, parentContext);
            break;
        case UCD_PERS_TYPE:
            newContext = new UcdPersContext(transactionHandle, principalContext,
                    originalContext, principal, name, parentContext);
            break;
        case UCD_ROOT_PERS_TYPE:
            newContext = new UcdRootPersContext(transactionHandle, principalContext,
                    originalContext, principal, name, parentContext);
            break;
        default:
            throw new RuntimeException("Wrong object type.");
        }
        if (principal != null)
            putPrincipalObjectIntoCache(transactionHandle, newContext.getNameInNamespace(),
                    principal, newContext);
        return newContext;
    }

    public PcdPersContext createPcdPersContext(TransactionHandle transactionHandle,
                                               PcdPersContext oldPersContext, IPortalPrincipal principal)
            throws NamingException {
        // Reuses an existing context for another principal via cloneForNewPrincipal, which may
        // already return a cached or cached-and-new object.
        PcdPersContext newContext = (PcdPersContext) oldPersContext
                .cloneForNewPrincipal(transactionHandle, principal);
        if (principal != null) {
            try {
                // If isRootOfUnit throws, the context is returned without being put into the
                // cache.
                newContext.isRootOfUnit();
                putPrincipalObjectIntoCache(transactionHandle, newContext.getNameInNamespace(),
                        principal, newContext);
            } catch (NamingException ex) {
                // not cached
            }
        }
        return newContext;
    }

    public PcdPersDeltaLink createPcdPersDeltaLink(TransactionHandle transactionHandle,
                                                   IBasicContext principalDeltaLink, IBasicContext originalDeltaLink,
                                                   IPortalPrincipal principal, PcdName name, PcdPersContext parentContext)
            throws NamingException {
        // Builds the delta link and caches it under its own name in the namespace when a principal
        // is given.
        PcdPersDeltaLink newDeltaLink = new PcdPersDeltaLink(transactionHandle,
                principalDeltaLink, originalDeltaLink, principal, name,
                parentContext);
        if (principal != null)
            putPrincipalObjectIntoCache(transactionHandle, newDeltaLink.getNameInNamespace(),
                    principal, newDeltaLink);
        return newDeltaLink;
    }

    public PcdPersRelation createPcdPersRelation(TransactionHandle transactionHandle,
                                                 IBasicRelation principalRelation, IBasicRelation originalRelation,
                                                 IPortalPrincipal principal, PcdName name, PcdPersContext parentContext)
            throws NamingException {
        // Builds the relation and caches it under its own name in the namespace when a principal
        // is given.
        PcdPersRelation newRelation = new PcdPersRelation(transactionHandle,
                principalRelation, originalRelation, principal, name,
                parentContext);
        if (principal != null)
            putPrincipalObjectIntoCache(transactionHandle, newRelation.getNameInNamespace(),
                    principal, newRelation);
        return newRelation;
    }

    /**
     * Returns oldObject itself for schema objects or when newPrincipal already owns it. Otherwise
     * it takes the cached object for the new principal, or clones oldObject and caches the clone.
     * newPrincipal must be non-null, since equals is called on it.
     */
    protected PcdPersObject cloneForNewPrincipal(TransactionHandle transactionHandle,
                                                 PcdPersObject oldObject, IPortalPrincipal newPrincipal)
            throws NamingException {
        try {
            PcdPersObject newObject = oldObject;
            if (!oldObject.isSchemaObject() && !newPrincipal.equals(oldObject.ownerPrincipal)) {
                newObject = (PcdPersObject) getPrincipalObjectFromCache(
                        oldObject.getNameInNamespace(), newPrincipal,
                        oldObject.getPersObjectType());
                if (newObject == null) {
                    // The clone gets the new owner. Its principal data is reset to the original
                    // object and personalizationChecked is cleared, so it is checked again for the
                    // new owner.
                    newObject = (PcdPersObject) oldObject.clone();
                    newObject.ownerPrincipal = newPrincipal;
                    if (newObject.originalBasicObject != null) {
                        // reset personalization value for not cached
                        newObject.principalBasicObject = newObject.originalBasicObject;
                        newObject.personalizationChecked = false;
                    }
                    PcdPersObjectFactory.getInstance()
                            .putPrincipalObjectIntoCache(transactionHandle,
                                    newObject.getNameInNamespace(), newPrincipal,
                                    newObject);
                }
            }
            return newObject;
        } catch (CloneNotSupportedException ex) {
            NamingException ne = new NamingException(ex.getMessage());
            ne.setRootCause(ex);
            throw ne;
        }
    }

    /**
     * Reads the request's personalization principal from the environment and resolves it through
     * the principal factory. A value of the wrong type surfaces as NamingException "Invalid
     * personalization principal".
     */
    public IPortalPrincipal getPersonalizationPrincipalFromEnv(Hashtable env) throws NamingException {
        IPortalPrincipal personalizationPrincipal = null;
        Object requestPrincipal = env
                .get("com.torberel.portal.pcd.gl.personalization_principal");

        try {
            personalizationPrincipal = Pcd.getInstance().getPrincipalFactory()
                    .getPrincipalByUmObject(requestPrincipal);
        } catch (ClassCastException cce) {
            NamingException ex = new NamingException("Invalid personalization principal");
            ex.setRootCause(cce);
            throw ex;
        }
        return personalizationPrincipal;
    }

    /**
     * Get the personalization store root of the given principal, or null if it has none.
     */
    public IBasicContext getPrincipalRoot(TransactionHandle transactionHandle,
                                          String principalId) throws NamingException {
        // Transform principal id information to legal name
        String encodedPrincipalId = encodePrincipalId(principalId);
        // Principal roots are direct children of the user root, named by the encoded principal id,
        // while usersWithoutPersCache is keyed by the raw id.
        IBasicContext allPrincipalContext = BasicFactory.getInstance().getUserRoot();
        // Skipped entirely when root caching is on. Otherwise a remembered miss inside the timeout
        // returns null without touching the store, and an expired one is removed before the real
        // lookup.
        if (!GlConfiguration.getInstance().getPersRootCache() && usersWithoutPersCache.containsKey(principalId)) {
            long userPersTime = ((Long) usersWithoutPersCache.get(principalId)).longValue();
            if (System.currentTimeMillis() - userPersTime <= USERS_WITHOUT_PERS_TIMEOUT) // still cached, use cache
                return null;
            usersWithoutPersCache.remove(principalId); // remove from cache
        }
      
        if (allPrincipalContext.hasChild(transactionHandle,
                encodedPrincipalId)) {
        	return (IBasicContext) allPrincipalContext.lookup(transactionHandle, encodedPrincipalId);
        }
        // Records the miss with the current time; put leaves an existing entry and its older time
        // in place.
        if (!GlConfiguration.getInstance().getPersRootCache())
                usersWithoutPersCache.put(principalId, new Long(System.currentTimeMillis()));

        return null;
    }

    /**
     * Check whether the principal with given id has a personalization store root and create it if it not does exist.
     */

    public IBasicContext createPrincipalRoot(TransactionHandle transactionHandle,
                                             String principalId) throws NamingException {

        // Transform principal id information to legal name
        String encodedPrincipalId = encodePrincipalId(principalId);
        // Any NamingException from the lookup is treated as "root missing" and leads to creating
        // it.
        IBasicContext allPrincipalContext = BasicFactory.getInstance().getUserRoot();
        IBasicContext principalContext = null;
        try {
            principalContext = (IBasicContext) allPrincipalContext.lookup(transactionHandle, encodedPrincipalId);
        } catch (NamingException ex) {
            // The new root is created with empty attributes, then its user-name attribute is set
            // from the raw principal id.
            principalContext = allPrincipalContext.createBasicSubcontext(transactionHandle, encodedPrincipalId,
                    new PlAttributes(), "com.sap.portal.pcd.gl.GlContext", Integer.MAX_VALUE);
            ModificationItem[] mods = getModificationsForPrincipalRoot(principalId);
            principalContext.modifyAttributes(transactionHandle, mods);
            // Dropping the negative entry makes the next getPrincipalRoot find the new root
            // instead of returning null for up to the timeout.
            if (!GlConfiguration.getInstance().getPersRootCache())
                    usersWithoutPersCache.remove(principalId); // remove from cache of users without pers
        }
        return principalContext;
    }

    /**
     * Shortens the id through the PL factory, then maps '+', '/' and '=' to '(', ')' and '~',
     * which are all in ALLOWED_NO_ESC. For example, a short name "ab+c/d=" becomes "ab(c)d~".
     */
    public static String encodePrincipalId(String principalId) {
        String result = Pcd.getInstance().getPlFactory()
                .convertNameToShortName(principalId, false);
        result = result.replace('+', '(');
        result = result.replace('/', ')');
        result = result.replace('=', '~');
        return result;
    }

    /**
     * Returns the principal's Objects child, or null if either the root or that child is missing;
     * creates nothing.
     */
    protected IBasicContext getPersonalizationObjectContext(
            TransactionHandle transactionHandle, String principalId)
            throws NamingException {
        IBasicContext mainPrincipalContext = getPrincipalRoot(transactionHandle, principalId);
        if (mainPrincipalContext != null && mainPrincipalContext.hasChild(transactionHandle, PERSONALIZATION_OBJECT_CONTEXT))
            return (IBasicContext) mainPrincipalContext.lookup(transactionHandle, PERSONALIZATION_OBJECT_CONTEXT);
        return null;
    }

    /**
     * Counterpart that creates the principal root and its Objects child when they are missing, and
     * returns the child.
     */
    public IBasicContext createPersonalizationObjectContext(
            TransactionHandle transactionHandle, String principalId)
            throws NamingException {
        IBasicContext mainPrincipalContext = createPrincipalRoot(transactionHandle, principalId);
        IBasicContext persObjectContext = null;
        try {
            persObjectContext = (IBasicContext) mainPrincipalContext.lookup(transactionHandle, PERSONALIZATION_OBJECT_CONTEXT);
        } catch (NamingException ex) {
            persObjectContext = mainPrincipalContext.createBasicSubcontext(transactionHandle, PERSONALIZATION_OBJECT_CONTEXT,
                    new PlAttributes(), "com.sap.portal.pcd.gl.GlContext", Integer.MAX_VALUE);
        }
        return persObjectContext;
    }

    /**
     * Builds a single modification that sets PERSONALIZATION_USER_NAME to the raw principal id as
     * a string attribute.
     */
    private ModificationItem[] getModificationsForPrincipalRoot(
            String principalId) {
        ModificationItem[] mods = new ModificationItem[1];
        // 2 = replace attribute
        mods[0] = new ModificationItem(2, PlFactory
                .getInstance().getAttributeFactory().createPlAttribute(
                        PERSONALIZATION_USER_NAME, PcdAttributeValueType.STRING,
                        true, principalId));
        return mods;
    }

    /**
     * Encodes with '_' as the escape character and escapes '_' itself.
     */
    public static String encodeName(String name) {
        return encodeName(name, '_');
    }

    public static String encodeName(String name, char escChar) {
        return encodeName(name, escChar, true);
    }

    /**
     * Letters, digits and the ALLOWED_NO_ESC characters are kept; every other character becomes
     * escChar followed by its lowercase hex code. With '_', "a b" gives "a_20b" and "x_y" gives
     * "x_5fy". When encodeEscChar is false, the escape character passes through if it is in
     * ALLOWED_NO_ESC.
     */
    public static String encodeName(String name, char escChar,
                                    boolean encodeEscChar) {
        int nameLength = name.length();
        // A space is never kept unescaped, so using it as the placeholder means no allowed
        // character is excluded when encodeEscChar is false.
        char escCharToEncode = ' ';
        if (encodeEscChar) escCharToEncode = escChar;
        // Three times the length covers the common case of two hex digits per escaped char;
        // StringBuffer grows for longer codes.
        StringBuffer encodedName = new StringBuffer(nameLength * 3);
        for (int i = 0; i < nameLength; i++) {
            char checkChar = name.charAt(i);
            if (checkChar >= 'a' && checkChar <= 'z' || checkChar >= 'A'
                    && checkChar <= 'Z' || checkChar >= '0' && checkChar <= '9'
                    || (ALLOWED_NO_ESC.indexOf(checkChar) >= 0 && checkChar != escCharToEncode)) {
                encodedName.append(checkChar);
            } else {
                encodedName.append(escChar);
                // Hex length varies: 'é' gives "e9" but a char code of 0x100 gives "100", so
                // escapes are not fixed width.
                encodedName.append(Integer.toHexString(checkChar));
            }
        }
        return encodedName.toString();
    }

    private static final String ALLOWED_NO_ESC = "._%~-()";

    private static String decodeUserName(String name) {
        return decodeName(name);
    }

    /**
     * Reverses two-digit '_' escapes: "a_20b" gives "a b". An underscore followed by non-hex text,
     * or too near the end, is kept literally.
     */
    private static String decodeName(String name) {
        int length = name.length();
        char[] result = new char[length];
        int k = 0;
        for (int i = 0; i < length; i++) {
            char newChar = name.charAt(i);
            // Requires two characters after '_' inside the string; at the end, "_4" stays as is.
            if (newChar == '_' && i + 2 < length) {
                String hexValue = name.substring(i + 1, i + 3);
                try {
                    int value = Integer.parseInt(hexValue, 16);
                    if (value <= 160) // ASCII plus ISO-Latin 1 (ISO-8859-1)
                                        // chars
                    {
                        newChar = (char) value;
                        // Skips the two hex digits just consumed; k then counts output chars,
                        // which can be fewer than the input length.
                        i += 2;
                    }
                } catch (NumberFormatException ex) {
                }
            }
            result[k] = newChar;
            k++;
        }
        // Only the first k slots were filled, so the copy is cut at k.
        return String.copyValueOf(result, 0, k);
    }

    public void principalAdded(String principalName) throws NamingException {
    }

    /**
     * Runs as the service user and deletes the principal's subtree in the personalization tree by
     * raw name. It then deletes the subtree in the UCD root tree by encoded id.
     */
    public void principalRemoved(String principalName) throws NamingException {
        Object serviceUser = Pcd.getInstance().getServiceUser();
        Hashtable env = new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, serviceUser);

        // remove personalized pcd objects
        Context personalizationRoot = new PcdPersInitialContextFactory()
                .getInitialContext(env);
        personalizationRoot.destroySubcontext(principalName);

        // remove personalized pcdu objects
        String encodePrincipalId = encodePrincipalId(principalName);
        IPcdContext ucdContext = (IPcdContext) new UcdRootInitialContextFactory().getInitialContext(env);
        ucdContext.destroySubcontext(encodePrincipalId, true, false);
    }

    /**
     * Prefixes the name with the schema for the tree id: tree 1, "portal_content/x" gives
     * "pcd:portal_content/x".
     */
    public static String createAccessUrl(String nameInNamespace, int treeId) {
        StringBuffer schemaPrefix = new StringBuffer(PcdPersObjectFactory
                .getSchemaUrlPrefix(treeId));
        return schemaPrefix.append(nameInNamespace).toString();
    }

    public static String createAccessUrl(String nameInNamespace) {
        // Uses tree 1, the pcd: schema.
        return PcdPersObjectFactory.createAccessUrl(nameInNamespace, 1);
    }

    public static String createAccessUrl(PcdName nameInNamespace, int treeId) {
        // Same result as the String overload, appending the name's components directly to a
        // pre-sized buffer.
        StringBuffer sb = new StringBuffer(500);
        sb.append(PcdPersObjectFactory.getSchemaUrlPrefix(treeId));
        return nameInNamespace.appendToStringBuffer(sb).toString();
    }

    /**
     * Tree 1 maps to "pcd:", 2 to the personalization URL prefix and 3 to "ucd:". Any other id
     * throws IllegalArgumentException.
     */
    public static String getSchemaUrlPrefix(int treeId) {
        switch (treeId) {
        case 1:
            return "pcd:";
        case 2:
            return PcdPersURLContext.PCDPERS_SCHEMA_PREFIX;
        case 3:
            return "ucd:";
        default:
            throw new IllegalArgumentException(
                    "PcdPersObjectFactory.getSchemaUrlPrefix: Illegal treeId used!");
        }
    }

    /**
     * Computes the atomic name an object has inside a principal's Objects context. Its pcd: URL is
     * shortened by the PL factory and then escaped with encodeName.
     */
    public String getShadowObjectId(String objectName) {
        String objectUrl = PcdPersObjectFactory.createAccessUrl(objectName);
        String objectId = Pcd.getInstance().getPlFactory()
                .convertNameToShortName(objectUrl, false);
        return encodeName(objectId);
    }

    /**
     * Returns the raw user names of principals whose store holds personalization. The names come
     * from each root's user-name attribute, optionally limited to principalIds. The ids are
     * encoded in a copy, so the caller's list is left unchanged.
     */
    public List searchPersonalizingPrincipals(String nameInNamespace, List principalIds)
            throws NamingException {
        List ids = null;
        if (principalIds != null) {
            ids = new Vector(principalIds);
        }
        if (ids != null) {
            for (int i = 0; i < ids.size(); i++) {
                String encodedId = encodePrincipalId((String) ids.get(i));
                ids.set(i, encodedId);
            }
        }
        // The user root is used without a transaction handle, so the search sees committed data.
        IBasicContext personalizationRoot = BasicFactory.getInstance()
                .getUserRoot();
        
        Vector userList = new Vector();
        if (nameInNamespace != null) {
            String accessUrl = PcdPersObjectFactory
                    .createAccessUrl(nameInNamespace);
            String shortName = Pcd.getInstance().getPlFactory()
                    .convertNameToShortName(accessUrl, false);
            // Encoded the same way as getShadowObjectId, so the filter matches the atomic names
            // the entries were stored under.
            shortName = encodeName(shortName);
            PcdSearchControls cons = new PcdSearchControls();
            cons.setSearchScope(SearchControls.SUBTREE_SCOPE);
            Enumeration names = personalizationRoot.basicSearch(null, null,
                    "(com.sap.portal.pcd.gl.AtomicName=" + shortName + ")",
                    null, cons);
            while (names.hasMoreElements()) {
                NameClassPair nextName = (NameClassPair) (names.nextElement());
                // The first component of each hit is the encoded principal root that contains it.
                String encodedUserName = (new PcdName(nextName.getName()))
                        .get(0);
                if (ids == null || ids.contains(encodedUserName)) {
                    IBasicContext userRoot = (IBasicContext) personalizationRoot
                            .lookup(null, encodedUserName);
                    Attribute userNameAttribute = userRoot.getAttributes(null,true).get(
                            PERSONALIZATION_USER_NAME);
                    String userName = (String) userNameAttribute.get();
                    userList.add(userName);
                }
            }
        } else {
            // Without an object name, every direct child of the user root is a candidate; roots
            // lacking the user-name attribute are skipped.
            Enumeration names = personalizationRoot.list(null);
            while (names.hasMoreElements()) {
                NameClassPair nextName = (NameClassPair) (names.nextElement());
                String encodedUserName = nextName.getName();
                if (ids == null || ids.contains(encodedUserName)) {
                    IBasicContext userRoot = (IBasicContext) personalizationRoot
                            .lookup(null, encodedUserName);
                    Attribute userNameAttribute = userRoot.getAttributes(null,true).get(
                            PERSONALIZATION_USER_NAME);
                    if (userNameAttribute != null) {
                        String userName = (String) userNameAttribute.get();
                        userList.add(userName);
                    }
                }
            }
        }
        return userList;
    }

    /**
     * Works through a personalization initial context opened with the given security principal.
     * Without principalIds, it deletes for every principal listed under that context. Without
     * objectIds, each principal's whole subtree is destroyed; otherwise only the named objects
     * are.
     */
    public void removePersonalization(List principalIds, List objectIds,
                                      Object securityPrincipal) throws NamingException {
        Hashtable env = new Hashtable();
        env.put(Context.SECURITY_PRINCIPAL, securityPrincipal);
        Context personalizationRoot = new PcdPersInitialContextFactory()
                .getInitialContext(env);
        List ids = principalIds;
        if (ids == null) {
            // Names listed here are used as the principal names given to destroySubcontext or
            // lookup below.
            Enumeration principals = personalizationRoot.list("");
            ids = new Vector();
            int i = 0;
            while (principals.hasMoreElements()) {
                NameClassPair principal = (NameClassPair) (principals
                        .nextElement());
                ids.add(principal.getName());
                i++;
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            if (objectIds == null) {
                personalizationRoot.destroySubcontext((String) ids.get(i));
            } else {
                removePersonalization(personalizationRoot, (String) ids.get(i),
                        objectIds);
            }
        }
    }

    /**
     * Looks up the principal's context and destroys each listed object by the name given; a
     * missing principal or object surfaces as NamingException.
     */
    private void removePersonalization(Context personalizationRoot,
                                       String principalId, List objectIds)
            throws NamingException {
        Context userRoot = (Context) personalizationRoot.lookup(principalId);
        for (int i = 0; i < objectIds.size(); i++) {
            userRoot.destroySubcontext((String) objectIds.get(i));
        }
    }

    public void clonePersonalization(TransactionHandle transactionHandle,
                                     String sourcePrincipalId, List targetPrincipalIds, boolean overwrite)
            throws NamingException {
        // Clones all of the source principal's personalized objects.
        clonePersonalization(transactionHandle, null, sourcePrincipalId, targetPrincipalIds,
                overwrite);
    }

    /**
     * Copies the source's Objects entries, or just the named one, into each target's Objects
     * context, creating the targets as needed. Existing target entries are replaced only when
     * overwrite is set. Afterwards, cached objects of each target are queued for an
     * added-personalization notification.
     */
    public void clonePersonalization(TransactionHandle transactionHandle,
                                     String name, String sourcePrincipalId, List targetPrincipalIds,
                                     boolean overwrite) throws NamingException {
        // Throws NameNotFoundException before any target is touched if the source has no Objects
        // context.
        Iterator targetIds = targetPrincipalIds.iterator();
        IBasicContext sourceContext = getPersonalizationObjectContext(transactionHandle,
                sourcePrincipalId);
        if (sourceContext == null) {
            throw new NameNotFoundException(
                    "No personalization found for principal " + sourcePrincipalId);
        }
        Enumeration children = null;
        Vector oneElement = null;
        if (name != null) {
            String encodedName = getShadowObjectId(name);
            // This lookup throws if the source has no personalization of the named object, so
            // nothing is copied.
            sourceContext.lookup(transactionHandle, encodedName);
            oneElement = new Vector();
            oneElement.add(new NameClassPair(encodedName, ""));
        }
        boolean registered = false;
        while (targetIds.hasNext()) {
            String nextTarget = (String) targetIds.next();
            if (name == null) {
                // A fresh enumeration is taken per target, since each one is consumed by the inner
                // loop.
                children = sourceContext.list(transactionHandle);
            } else {
                if (oneElement != null) {
                    children = oneElement.elements();
                }
            }
            IBasicContext targetContext = createPersonalizationObjectContext(transactionHandle,
                    nextTarget);
            // The translator is registered only once, on the first target's context.
            if (!registered) {
                ((IObservable) targetContext).register(notificationTranslator);
                registered = true;
            }
            while (children.hasMoreElements()) {
                NameClassPair nextNameClassPair = (NameClassPair) (children
                        .nextElement());
                String nextName = nextNameClassPair.getName();
                try {
                    targetContext.lookup(transactionHandle, nextName);
                    if (overwrite) {
                        // With overwrite, the old entry is removed without notification before the
                        // copy.
                        targetContext.destroySubobject(transactionHandle, nextName, true,
                                NotificationLevel.NO_NOTIFICATION);
                        sourceContext.copy(transactionHandle, nextName, targetContext, nextName, Integer.MAX_VALUE,
                                true, true, null, null);
                    }
                } catch (NamingException e) {
                    // A failed lookup means the target lacks the entry, so it is copied regardless
                    // of overwrite.
                    sourceContext.copy(transactionHandle, nextName, targetContext, nextName, Integer.MAX_VALUE, true,
                            true, null, null);
                }
                // The copied entry is a delta link, and its target node name is the PCD name under
                // which the principal's object would be cached.
                IBasicDeltaLink persDeltaLink = (IBasicDeltaLink) targetContext.lookup(transactionHandle,
                        nextName);
                String pcdName = persDeltaLink.getTarget(transactionHandle).getNodeName();
                IPortalPrincipal principal = Pcd.getInstance()
                        .getPrincipalFactory().getPrincipalById(nextTarget);
                PcdPersObject persObject = (PcdPersObject) getPrincipalObjectFromCache(
                        new PcdName(pcdName), principal, GL_PERS_TYPE);
                if (persObject !=  null)
                    notificationTranslator.add(persObject);
            }
        }
    }

    /**
     * Walks every entry in the principal's Objects context and queues its cached object for
     * notification on the transaction.
     */
    public void notifyAllObjectsOfPrincipal(TransactionHandle transactionHandle, String principalName)
            throws NamingException {
        
        // the principal may have personalizations now, drop it from the cache of users without personalization
    	if(!GlConfiguration.getInstance().getPersRootCache())
    		usersWithoutPersCache.remove(principalName);
        
        IBasicContext principalContext = getPersonalizationObjectContext(transactionHandle, principalName);
        if (principalContext != null) {
            Enumeration children = principalContext.list(transactionHandle);
            while (children.hasMoreElements()) {
                NameClassPair nextNameClassPair = (NameClassPair) (children
                        .nextElement());
                String nextName = nextNameClassPair.getName();
                notifyPersonalizedObject(transactionHandle, principalName, principalContext,
                        nextName);
            }
        }
    }

    /**
     * Resolves the entry's delta link to its PCD name and fetches the principal's cached GL object
     * for it. If present, the object is queued on the transaction handle, which must then be
     * non-null.
     */
    public void notifyPersonalizedObject(TransactionHandle transactionHandle,
                                         String encodedPrincipalName,
                                         IBasicContext personalizationObjectContext,
                                         String encodedObjectName) throws NamingException {
        IBasicDeltaLink persDeltaLink = (IBasicDeltaLink) personalizationObjectContext.lookup(
                transactionHandle, encodedObjectName);
        String pcdName = persDeltaLink.getTarget(transactionHandle).getNodeName();
        PcdPersObject persObject = null;
        try {
            IPortalPrincipal principal = Pcd.getInstance()
                    .getPrincipalFactory().getPrincipalById(
                            encodedPrincipalName);
            persObject = (PcdPersObject) getPrincipalObjectFromCache(
                    new PcdName(pcdName), principal, GL_PERS_TYPE);
        } catch (NamingException ex) {
            // An unknown principal is traced at level 2 and nothing is queued; naming errors from
            // the delta-link lookup above still propagate.
            Pcd
                    .getInstance()
                    .getTrace()
                    .message(
                            2,
                            Pcd.getInstance().getAdminLocation(),
                            "[PcdPersObjectFactory.notifyPersonalizedObject()] Tried to notifiy personalization update for non-existing principal.");
        }
        if (persObject !=  null)
            transactionHandle.addPersonalizationNotification(persObject);
    }


    protected void updateAllUnitReferences(PcdName unitName, IPortalPrincipal principal,
                                           ObservableEvent event) throws NamingException {
        String pattern = unitName.toString().concat("/*"); // get names of all entries in unit
        Iterator cachedUnitMembers = objectCaches.getCacheIds(pattern);
        while (cachedUnitMembers.hasNext()) {
            // Cache ids are cast to PcdName, the type keyFactory produces from cache names.
            PcdName nextId = (PcdName) (cachedUnitMembers.next());
            updateReferences(nextId, principal, event);
        }
        updateReferences(unitName, principal, event);
    }

    /**
     * Does nothing when there is no cache for the id or no entry for the principal.
     */
    private void updateReferences(PcdName cacheId, IPortalPrincipal principal, ObservableEvent event)
            throws NamingException {
        ISoftCache cache = objectCaches.getCache(cacheId, false);
        if (cache != null) {
            PcdPersObject persObject = (PcdPersObject) cache.get(principal.getUmId());
            if (persObject != null)
                persObject.updateReferences(event);
        }
    }

    /**
     * Must be called before any cache or principal-root method, because objectCaches,
     * notificationTranslator and usersWithoutPersCache start as null.
     */
    public void init() {
        ISoftCachesAdministration cacheAdmin = Pcd.getInstance().getCacheAdmin();
        objectCaches = cacheAdmin.getNewSoftCachesInstance(PERSONALIZATION_APPLICATION_NAME);

        // set key factory
        objectCaches.setKeyFactory(keyFactory);

        notificationTranslator = new NotificationTranslator();
        
        usersWithoutPersCache = new LinkedHashMap(USERS_WITHOUT_PERS_CACHE_SIZE);
    }

    /**
     * Releases the caches and translator; usersWithoutPersCache is kept.
     */
    public void shutdown() {
        objectCaches = null;
        notificationTranslator = null;
    }

    /**
     * Returns the security principal from the environment unless it is a String, which yields
     * null. A null environment also yields null.
     */
    protected static Object getUmUser(Hashtable environment) {
        Object umObject = null;
        if (environment != null) {
            umObject = environment.get(Context.SECURITY_PRINCIPAL);
            if (umObject instanceof String)
                umObject = null;
        }
        return umObject;
    }

    /**
     * Bounded map that evicts in insertion order. put ignores keys already present, so neither the
     * value nor the position is refreshed. With maxSize 1000, the 1001st new key evicts the
     * earliest inserted one.
     */
    private class LinkedHashMap {
        private LinkedList list = null;

        /**
         * Reads through get and containsKey go straight to the concurrent map without locking. The
         * list is only changed inside the synchronized methods.
         */
        private ConcurrentMap map = null;

        private int maxSize;

        public LinkedHashMap(int maxSize) {
            this.maxSize = maxSize;
            list = new LinkedList();
            map = new ConcurrentHashMap();
        }

        /**
         * map and list change together under the lock so that each key in the list has a matching
         * map entry.
         */
        public synchronized void put(Object key, Object value) {
        	  if (!map.containsKey(key)) {
             map.put(key, value);
             list.addLast(key);
             if (list.size() > maxSize) {
                 Object lruKey = list.removeFirst();
                     map.remove(lruKey);
                 }
             }
        }

        public Object get(Object key) {
                return map.get(key);
            }

        /**
         * list.remove scans the list, so removal is linear in the number of entries.
         */
        public synchronized void remove(Object key) {
            if (map.containsKey(key))  {
                map.remove(key);
                list.remove(key);
            }
        }

        public boolean containsKey(Object key) {
                   return map.containsKey(key);
        }
    }

}
