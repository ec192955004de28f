/*
 * Builds and hands out, as one shared instance, the cache layer that sits in front of the
 * persistence layer for the four trees (schema, data, user, ucd) and a separate cache for unit
 * headers. init must run first: it fills the per-tree arrays of namespaces, root contexts and
 * cache groups, all indexed by the tree id constants. Objects are stored in a cache chosen by the
 * parent PcdName and keyed by the atomic child name. Lookups try the transaction cache (when a
 * handle is given), then the shared cache, then a lookup from the tree's root context. Removals
 * can invalidate the evicted object and inform its observers, and relation searches are mapped to
 * RelationAnchor lists.
 */
package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.PcdObjectInvalidatedException;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.RelationAnchor;
import com.torberel.portal.pcd.gl.RelationDirection;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.xfs.cmgr.AbstractCacheManager;
import com.torberel.portal.pcd.gl.xfs.cmgr.CacheManager;
import com.torberel.portal.pcd.gl.xfs.cmgr.HardCacheManager;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItem;
import com.torberel.portal.pcd.gl.xfs.notif.NotifItems;
import com.torberel.portal.pcd.gl.xfs.notif.XfsNotificationEngine;
import com.torberel.portal.pcd.gl.xfs.notif.XfsOperation;
import com.torberel.portal.pcd.gl.xfs.notif.filtered.XfsFilteredNotificationEngine;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.PlObject;
import com.torberel.portal.pcd.pl.PlRelation;
import com.torberel.portal.pcd.pl.SubtreeNode;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.IKeyFactory;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.ISoftCaches;
import com.torberel.portal.softcache.ISoftCachesAdministration;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.naming.NamingException;

public class XfsFactory
{

	/**
	 * Cache id used whenever the parent name is null, so root-level entries, including each tree's
	 * root context under the empty atomic name, share one cache per tree.
	 */
	public final static String XFS_CACHE_ROOT_ID = "%xfsRoot%";
	/**
	 * Application ids for the cache groups created in init: one per tree plus one for unit
	 * headers.
	 */
	private static String CACHE_APPLICATION_ID_XFS_DATA = "xfs.data";
	private static String CACHE_APPLICATION_ID_XFS_USER = "xfs.user";
	private static String CACHE_APPLICATION_ID_XFS_SCHEMA = "xfs.schema";
	private static String CACHE_APPLICATION_ID_XFS_UNIT_HEADERS = "xfs.headers";
	private static String CACHE_APPLICATION_ID_XFS_UCD = "xfs.ucd";

    /**
     * Tree ids are indexes into plNamespace, plRoot and caches, so only 0 to 3 are valid.
     */
    public final static int SCHEMA = 0;
    public final static int DATA = 1;
    public final static int USER = 2;
    public final static int UCD = 3;

    private ITrace              trace;
    private XfsConfiguration config;

	private PlNamespace[]		plNamespace;
	private PlContext[]			plRoot;
	private ISoftCaches[]		caches;
	/**
	 * Unit headers are not split by tree: this one cache group is keyed only by parent name.
	 */
	private ISoftCaches 		unitHeadersCache;
    private PlFactory plFactory;
    /**
     * Stays null unless the cache optimizer or hard references are configured; the setters below
     * check this.
     */
    private AbstractCacheManager cacheManager;


    /**
     * Created eagerly with an empty constructor, so the instance is unusable until init has run.
     */
    private static final XfsFactory INSTANCE = new XfsFactory();
    private IKeyFactory keyFactory;
    private XfsFilteredNotificationEngine xfsFilteredNotificationEngine;

	public static XfsFactory getInstance()
	{
		return INSTANCE;
	}

	private XfsFactory()
	{}

	public void init()
	{
		// Cache ids become PcdName objects and object ids stay strings, matching how
		// getCacheInstance passes PcdName ids and the get/put methods pass atomic child names.
		keyFactory = new IKeyFactory()
		{
			public Object getCacheId(String cacheName)
			{
				try
				{
					return new PcdName(cacheName);
				}
				catch (NamingException e)
				{
					// A name that PcdName rejects surfaces as an unchecked PcdRuntimeException
					// carrying that name.
					throw new PcdRuntimeException("[XfsFactory.KeyFactory] getCacheID - cache name " + cacheName + "/ not convertible on PcdName.");
				}
			}
			public Object getObjectId(String objectId)
			{
				return objectId;
			}
        };

        this.plFactory = Pcd.getInstance().getPlFactory();
        config = XfsConfiguration.getInstance();
        trace = Pcd.getInstance().getTrace();

        xfsFilteredNotificationEngine = XfsFilteredNotificationEngine.getInstance();
        // Started here and stopped in shutdown.
        xfsFilteredNotificationEngine.init();

		// Slot order follows the SCHEMA, DATA, USER, UCD constants, so getPlNamespace(treeId)
		// returns the namespace of that tree.
		plNamespace = new PlNamespace[4];
		plNamespace[0] = PlNamespace.SCHEMA;
		plNamespace[1] = PlNamespace.DATA;
		plNamespace[2] = PlNamespace.USER;
		plNamespace[3] = PlNamespace.UCD;
        // Each root context is the initial context of the namespace in the same slot; getRoot
        // wraps it in a SubtreeNode.
        plRoot = new PlContext[4];
        plRoot[0] = this.plFactory.getInitialContext(plNamespace[0]);
        plRoot[1] = this.plFactory.getInitialContext(plNamespace[1]);
        plRoot[2] = this.plFactory.getInitialContext(plNamespace[2]);
        plRoot[3] = this.plFactory.getInitialContext(plNamespace[3]);
        ISoftCachesAdministration cacheAdmin = Pcd.getInstance().getCacheAdmin();
        caches = new ISoftCaches[4];
		caches[0] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_SCHEMA);
		caches[0].setKeyFactory(keyFactory);


		// in case the /data cache will be optimized upon memory situation
		// we create here the associated cache manager 
        if (config.getStartCacheOptimizer())
        {
            // Only the data cache gets a cache manager; when both flags are set, the optimizing
            // CacheManager wins over hard references.
            cacheManager = new CacheManager(config.getHardReferenceLimit(), config.getObjectClassLevel1(), config.getObjectClassLevel2(), config.getObjectClassLevelMinusOne());
			caches[1] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_DATA, cacheManager);
        }
		else if (config.getUseHardReferencesForXfsCache())
        {
			cacheManager = new HardCacheManager();
			caches[1] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_DATA, cacheManager);
        }
        else
        {
			// Neither flag set: the data cache is a plain soft cache group and cacheManager stays
			// null.
			caches[1] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_DATA);
		}
		caches[1].setKeyFactory(keyFactory);

		caches[2] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_USER);
		caches[2].setKeyFactory(keyFactory);

		caches[3] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_UCD);
		caches[3].setKeyFactory(keyFactory);

		unitHeadersCache = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_XFS_UNIT_HEADERS);
		unitHeadersCache.setKeyFactory(keyFactory);
		// Header cache is not editable in the cache browser.
		unitHeadersCache.setEditableInBrowser(false);


        if(cacheManager != null)
            cacheManager.setTracer(trace);

        config.setXfsFactory(this);
	}

	/**
	 * Drops the references set by init and stops the notification engine; cache and root methods
	 * reach null fields until init runs again.
	 */
	public void shutdown()
	{
		keyFactory = null;
		config = null;
		plFactory = null;
		plNamespace = null;
		config = null;
		caches = null;
		cacheManager = null;
		plRoot = null;
		XfsObject.destroy();

		xfsFilteredNotificationEngine.stop();
		xfsFilteredNotificationEngine = null;
	}

	public PlFactory getPlFactory()
	{
		return plFactory;
	}

	public XfsContext getDataRoot() throws NamingException
	{
		return getRoot(DATA);
	}

	public XfsContext getUserRoot() throws NamingException
	{
		 return getRoot(USER);
	}

	public XfsContext getSchemaRoot() throws NamingException
	{
		return getRoot(SCHEMA);
	}

	public XfsContext getUcdRoot() throws NamingException
	{
		 return getRoot(UCD);
	}


	/**
	 * The root sits in the root cache under the empty atomic name. On a miss a new context is
	 * built under this object's lock, but putXfsObjectIntoCache keeps whichever instance was
	 * stored first, so every caller gets the same root.
	 */
	public XfsContext getRoot(int treeId) throws NamingException
	{
		XfsContext root = (XfsContext)getXfsObjectFromCache(treeId, null, "");
		if(root == null)
		{
			synchronized(this)
			{
				XfsContext newInstance = new XfsContext(treeId, false, null, null, new SubtreeNode(plRoot[treeId]), false);
				root = (XfsContext)putXfsObjectIntoCache(treeId, null, "", newInstance);
			}
		}
		return root;
	}

	public PlNamespace getPlNamespace(int treeId)
	{
		return plNamespace[treeId];
	}

	/**
	 * Maps persistence ids onto tree ids, which are numbered differently: 0 gives DATA (1), 1
	 * gives USER (2), 2 gives SCHEMA (0), 3 gives UCD (3). Any other id throws.
	 */
	public int getTreeId(PlNamespace ns)
	{
		int xfsTreeId = -1;
		// maps the persistence layer namespace id onto the xfs tree id
		switch(ns.getIntId())
		{
			case 0 :
				xfsTreeId = DATA;
                break;
			case 1 :
				xfsTreeId = USER;
                break;
			case 2 :
				xfsTreeId = SCHEMA;
                break;
			case 3 :
				xfsTreeId = UCD;
                break;
			default :
				throw new RuntimeException("Specified tree id does not exist.");
		}
		return xfsTreeId;
	}

	/**
	 * A null cacheId selects the tree's root cache. With create false the result may be null when
	 * no such cache exists.
	 */
	public ISoftCache getCacheInstance(int treeId, PcdName cacheId, boolean create)
	{
		if (cacheId == null)
			return caches[treeId].getCache(keyFactory.getCacheId(XFS_CACHE_ROOT_ID), create);

		return caches[treeId].getCache(cacheId, create);
	}

	public ISoftCache getHeadersCacheInstance(PcdName cacheId, boolean create)
	{
		return unitHeadersCache.getCache(cacheId, create);
	}

	/**
	 * Splits the name into prefix and last atom, e.g. a/b/c gives parent a/b and child c, and
	 * returns a cache hit directly. An empty name skips the cache, and a miss falls back to a
	 * lookup from the root with a pclone of the name.
	 */
	public XfsObject getXfsObjectCached(PcdName name, int treeId) throws NamingException
	{
		int size = name.size();
		if(size > 0)
		{
			String atomicChildName = name.get(size-1);

			PcdName parentName = (PcdName)name.getPrefix(size-1);

			XfsObject result = getXfsObjectFromCache(treeId, parentName, atomicChildName);
			if(result != null)
				return result;
		}

		XfsContext root = getRoot(treeId);
		return root.lookup(null, name.pclone());
	}

	/**
	 * On a miss parentName is cloned, so it must not be null then; the full name is the parent
	 * with the child appended by appendUrl.
	 */
	public XfsObject getXfsObjectCached(PcdName parentName, String atomicChildName, int treeId) throws NamingException
	{
		XfsObject result = getXfsObjectFromCache(treeId, parentName, atomicChildName);
		if(result != null)
			return result;

		XfsContext root = getRoot(treeId);
		PcdName name = parentName.pclone().appendUrl(atomicChildName, true);
		return root.lookup(null, name);
	}

	/**
	 * Same split as getXfsObjectCached, but the four-argument variant checks the transaction
	 * first. An empty name goes straight to a root lookup that carries the handle.
	 */
	public XfsObject getXfsObjectFromCacheOrTransaction(TransactionHandle transactionHandle, PcdName name, int treeId) throws NamingException
	{
		int size = name.size();
		if(size > 0)
		{
			String atomicChildName = name.get(size-1);

			PcdName parentName = (PcdName)name.getPrefix(size-1);

			XfsObject result = getXfsObjectFromCacheOrTransaction(transactionHandle, treeId, parentName, atomicChildName);
			if(result != null)
				return result;
		}

		XfsContext root = getRoot(treeId);
		return root.lookup(transactionHandle, name);
	}

	/**
	 * Never creates a cache, so reads leave no empty caches behind; null means no cache for that
	 * parent or no entry under that name.
	 */
	public XfsObject getXfsObjectFromCache(int treeId, PcdName parentName, String atomicChildName)
	{
		XfsObject result = null;
		ISoftCache cache = getCacheInstance(treeId, parentName, false);
		if(cache != null)
			result = (XfsObject)cache.get(atomicChildName);
		return result;
	}

	public XfsUnitHeader getXfsUnitHeaderFromCache(PcdName parentName, String atomicChildName)
	{
		XfsUnitHeader result = null;
		ISoftCache cache = getHeadersCacheInstance(parentName, false);
		if(cache != null)
			result = (XfsUnitHeader)cache.get(atomicChildName);
		return result;
	}

	/**
	 * Order is transaction cache, shared cache, then root lookup without the handle. A
	 * non-XfsObject entry in the transaction cache means the object is invalid, so it throws
	 * instead of falling through; a null lookup result also throws, so this never returns null.
	 */
	public XfsObject getXfsObjectFromCacheOrTransaction(TransactionHandle transactionHandle, int treeId, PcdName parentName, String atomicName) throws NamingException
	{
		Object result = null;
		if(transactionHandle != null)
		{
			result = transactionHandle.getFromCache(treeId, parentName, atomicName);
			if(result != null)
			{
				if(result instanceof XfsObject)
					return (XfsObject) result;
				throw new PcdObjectInvalidatedException("Object is invalid, most probably it doesn't exist anymore on the persistency: "+ parentName +"/"+ atomicName);
			}
		}

		// Tries to get the object from cache
		if (result == null)
			result = getXfsObjectFromCache(treeId, parentName, atomicName);

		// object is not yet in the cache
		if (result == null)
		{
			XfsContext root = getRoot(treeId);
			PcdName name = new PcdName(parentName);
			name.add(atomicName);
			result = root.lookup(null, name);
		}
		if(result == null)
			throw new PcdObjectInvalidatedException("Object is invalid, most probably it doesn't exist anymore on the persistency: "+ parentName +"/"+ atomicName);
		return (XfsObject) result;
	}

	/**
	 * Returns null without a handle or when the transaction holds nothing for the name. An empty
	 * unit name maps to parent XFS_CACHE_ROOT_ID with child "", the same parent name
	 * getCacheInstance derives for a null parent.
	 */
	public XfsObject getXfsObjectFromTransactionCache(TransactionHandle transactionHandle, int treeId, PcdName unitName) throws NamingException
	{
		if (transactionHandle == null)
			return null;
		String atomicChildName = null;
		PcdName parentName = null;
		int size = unitName.size();
		if (size > 0)
		{
			atomicChildName = unitName.get(size - 1);
			parentName = (PcdName) unitName.getPrefix(size - 1);
		}
		else
		{
			atomicChildName = "";
			parentName = new PcdName(XFS_CACHE_ROOT_ID);
		}
		Object result = transactionHandle.getFromCache(treeId, parentName, atomicChildName);
		if(result != null)
		{
			if(result instanceof XfsObject)
				return (XfsObject)result;
			throw new PcdObjectInvalidatedException("Object is invalid, most probably it doesn't exist anymore on the persistency: "+ unitName);
		}
		return null;
}

	/**
	 * Does nothing when no cache exists for the parent.
	 */
	public void removeAndNotifyCache(int treeId, PcdName parentName, String atomicChildName, String message)
	{
		ISoftCache cache = getCacheInstance(treeId, parentName, false);
		if(cache != null)
			cache.removeAndNotify(message, atomicChildName);
	}

	/**
	 * Put-if-absent under the cache's lock: the returned object is the one now cached, possibly
	 * another thread's, and callers should keep using that one instead of their own.
	 */
	public XfsObject putXfsObjectIntoCache(int treeId, PcdName parentName, String atomicChildName, XfsObject inObject)
	{
		if(inObject == null)
			throw new IllegalArgumentException("[XfsFactory.putXfsObjectIntoCache] Null object not allowed");
		ISoftCache cache = getCacheInstance(treeId, parentName, true);
		synchronized(cache)
		{
			XfsObject cachedObject;
			if((cachedObject = (XfsObject)cache.get(atomicChildName)) == null)
			{
				cache.put(atomicChildName, inObject);
				return inObject;
			}
			return cachedObject;
		}
	}

    /**
     * Same put-if-absent rule as putXfsObjectIntoCache, for unit headers.
     */
    public XfsUnitHeader putXfsUnitHeaderIntoCache(PcdName parentName, String atomicChildName, XfsUnitHeader inObject)
    {
        if(inObject == null)
            throw new IllegalArgumentException("[XfsFactory.putXfsUnitHeaderIntoCache] Null object not allowed");
        ISoftCache cache = getHeadersCacheInstance(parentName, true);
        synchronized(cache)
        {
            XfsUnitHeader cachedObject;
            if((cachedObject = (XfsUnitHeader)cache.get(atomicChildName)) == null)
            {
                cache.put(atomicChildName, inObject);
				return inObject;
			}
			return cachedObject;
		}
	}

	/**
	 * Replaces unconditionally. The previous object, if any, is marked invalid after the lock is
	 * released and returned; null means nothing was cached.
	 */
	public XfsObject replaceXfsObjectInCache(int treeId, PcdName parentName, String atomicChildName, XfsObject inObject)
	{
		if(inObject == null)
			throw new IllegalArgumentException("[XfsFactory.putXfsObjectIntoCache] Null object not allowed");
		ISoftCache cache = getCacheInstance(treeId, parentName, true);
		XfsObject cachedObject;
		synchronized(cache)
		{
			cachedObject = (XfsObject)cache.get(atomicChildName);
			cache.put(atomicChildName, inObject);
		}
		if(cachedObject != null)
			cachedObject.setInvalid();
		return cachedObject;
	}

    /**
     * Like replaceXfsObjectInCache, but the displaced header is returned without being
     * invalidated.
     */
    public XfsUnitHeader replaceUnitHeaderInCache(PcdName parentName, String atomicChildName, XfsUnitHeader inObject)
    {
        if(inObject == null)
            throw new IllegalArgumentException("[XfsFactory.putXfsObjectIntoCache] Null object not allowed");
        ISoftCache cache = getHeadersCacheInstance(parentName, true);
        XfsUnitHeader cachedObject;
        synchronized(cache)
        {
			cachedObject = (XfsUnitHeader)cache.get(atomicChildName);
			cache.put(atomicChildName, inObject);
		}
		return cachedObject;
	}

	/**
	 * Evicts the entry while leaving the object valid for anyone still holding it.
	 */
	protected XfsObject removeXfsObjectFromCacheWithoutInvalidation(int treeId, PcdName parentName, String atomicChildName)
	{
		return removeXfsObjectFromCache(treeId, parentName, atomicChildName, false);
	}

	public XfsObject removeXfsObjectFromCache(int treeId, PcdName parentName, String atomicChildName)
	{
		return removeXfsObjectFromCache(treeId, parentName, atomicChildName, true);
	}


	/**
	 * Returns the evicted object, or null when the cache or the entry is absent; setInvalid runs
	 * only when invalidate is true.
	 */
	private XfsObject removeXfsObjectFromCache(int treeId, PcdName parentName, String atomicChildName, boolean invalidate)
	{
		ISoftCache cache = getCacheInstance(treeId, parentName, false);
		if (cache != null)
		{
			XfsObject object = (XfsObject) cache.get(atomicChildName);
			if (object != null)
			{
				cache.remove(atomicChildName);
				if (invalidate)
					object.setInvalid();
				return object;
			}
	   }
	   return null;
	}

	/**
	 * Evicts with invalidation, then sends one SUBTREE_CHANGED item built from the evicted object
	 * to both its basic and its xfs observers. A miss is only traced.
	 */
	private void removeXfsObjectFromCacheAndNotify(int treeId, PcdName parent, String child)
	{
		ILocation loc = Pcd.getInstance().getAdminLocation();
		 // remove the object from the cache and inform its observers
		trace.message(3, loc, "[XfsFactory.removeObjectFromCache] Request for object \"", parent, "/", child, "\".");
		XfsObject object = removeXfsObjectFromCache(treeId, parent, child);
		if(object != null)
		{
			NotifItem ni = XfsNotificationEngine.createNotifItem(object.getObjectClass(), object.getUnitInternalName(), XfsOperation.SUBTREE_CHANGED, object.getObjectClass(),
					object.getAtomicName(), null, null, null);
			// The flag passed is true when the object is not part of a unit.
			NotifItems nis = new NotifItems(!object.isPartOfUnit());
			nis.add(ni);
			object.informBasicObservers(null, nis);
			object.informXfsObservers(null, nis);
		}
		else
			trace.message(3, loc, "[XfsFactory.removeObjectFromCache] Object \"", parent, "/", child, "\" not found in cache. Nothing done.");
	}

	public XfsUnitHeader removeXfsUnitHeaderFromCache(PcdName parentName, String atomicChildName)
	{
		ISoftCache cache = getHeadersCacheInstance(parentName, false);
		if (cache != null)
		{
			XfsUnitHeader object = (XfsUnitHeader) cache.get(atomicChildName);
			if (object != null)
			{
				cache.remove(atomicChildName);
				return object;
			}
	   }
	   return null;
	}

	/**
	 * Removes the named object from the data tree cache and informs its observers.
	 */
	public void removeObjectFromCacheAndNotify(String name) throws NamingException
	{
		ILocation loc = Pcd.getInstance().getAdminLocation();
		try
		{
			// The last atom is removed in place, so theName becomes the parent: a/b/c gives parent
			// a/b and child c. Always works on the DATA tree.
			PcdName theName = new PcdName(name);
			String atomicName = (String) theName.remove(theName.size()-1);
			PcdName parentName = theName;

			removeXfsObjectFromCacheAndNotify(DATA, parentName, atomicName);
		}
		catch (NamingException e)
		{
			// Traced as severe and rethrown unchanged.
			trace.severe(loc, "[XfsFactory.removeObjectFromCache] Failed due to exception ", e);
			throw e;
		}
	}

	public void notifyCrossServer(int treeId, PcdName parentName, String atomicChildName)
	{
		ISoftCache cache = getCacheInstance(treeId, parentName, true);
		// Creates the cache if needed so a notification can always be raised for the entry.
		cache.createNotification(2, atomicChildName, "");
	}

	public void notifyCrossServerNewVersionControlInfo(int treeId, PcdName parentName, String atomicChildName)
	{
		ISoftCache cache = getCacheInstance(treeId, parentName, true);
		// Same as notifyCrossServer with a different notification kind and a message marking new
		// version control info.
		cache.createNotification(1, atomicChildName, "NEW_VERSION_CONTROL_INFO");
	}

	public XfsCopyTarget getCopyTarget(TransactionHandle transactionHandle, PcdName name, int treeId) throws NamingException
	{
		return getRoot(treeId).getCopyTarget(transactionHandle, name);
	}

	/**
	 * Finds relations whose soft target link is aName and keeps only PlRelation entries. A
	 * relation named as the Target atom reports its parent name, one of xfs type 3 or 4 reports
	 * its own name, and all others are skipped. The tree id comes from the relation's namespace
	 * via getTreeId.
	 */
	public List<RelationAnchor> whereUsedList(PcdName aName, boolean eliminateBoneNames)
	{
		List allRelations = plFactory.searchRelationSoftTargetLink(aName.toString());
		List<RelationAnchor> result = new ArrayList<>(allRelations.size());
		Iterator it = allRelations.iterator();
		while (it.hasNext())
		{
			PlObject plObj = (PlObject) it.next();
			if (plObj instanceof PlRelation)
			{
				PcdName theName;
                if (plObj.getAtomicName().equals("com.sap.portal.pcd.gl.xfs.dl.Target"))
				{
					theName = plObj.getParentName();
				}
                else if (plObj.getXfsType() == 3 || plObj.getXfsType() == 4)
				{
					theName = plObj.getName();
				}
				else
					continue;

				if (eliminateBoneNames)
				{
					theName = removePlusRootElementsFromName(theName);
				}
                result.add(new RelationAnchor(theName.toString(), getTreeId(plObj.getNamespace())));
			}
		}
		return result;
	}

	// returns the name without its Plus elements, cloning it only if needed
	private PcdName removePlusRootElementsFromName(PcdName in)
	{
		// Walks from the last index down so that removing index i never shifts an index still to
		// be visited. The input is cloned on the first match only, so the caller's name is
		// untouched: [x, Plus, y] yields a new [x, y], and a name without Plus atoms comes back as
		// the same instance.
		PcdName out = in;
		boolean isCloned = false;
		int i = out.size();
		while (--i >= 0)
		{
			if ("com.sap.portal.pcd.gl.xfs.dl.Plus".equals(out.get(i)))
			{
				if (!isCloned)
				{
					out = out.pclone();
					isCloned = true;
				}
				out.remove(i);
			}
		}
		return out;
	}

	public PcdName removePlusAndModifElementsFromName(PcdName in)
	{
		// Same walk as removePlusRootElementsFromName, also dropping Modif atoms.
		PcdName out = in;
		boolean isCloned = false;
		int i = out.size();
		while (--i >= 0)
		{
			if (("com.sap.portal.pcd.gl.xfs.dl.Plus".equals(out.get(i))) || ("com.sap.portal.pcd.gl.xfs.dl.Modif".equals(out.get(i))))
			{
				if (!isCloned)
				{
					out = out.pclone();
					isCloned = true;
				}
				out.remove(i);
			}
		}
		return out;
	}

	public AbstractList listRelations(String nameInNamespace, PlAttributes matchingAttributes, RelationDirection direction) throws XfsNamingException
	{
		// Attribute matching only applies when at least one attribute is given; a null or empty
		// set keeps every relation.
		boolean attributeCheck = matchingAttributes != null && matchingAttributes.size() > 0;

		List allRelations;
		if (direction.equals(RelationDirection.TARGET))
		{
			allRelations =  plFactory.searchRelationSoftTargetLink(nameInNamespace);
		}
		else if (direction.equals(RelationDirection.SOURCE))
		{
			allRelations =  plFactory.searchRelationSoftSourceLink(nameInNamespace);
		}
		else
		{
			// DIRECTION_ALL
			allRelations = plFactory.searchRelationSoftTargetLink(nameInNamespace);
			List allSRelations = plFactory.searchRelationSoftSourceLink(nameInNamespace);
			// For any direction other than TARGET or SOURCE, both result sets are joined in the
			// list returned by the target search.
			allRelations.addAll(allSRelations);
		}

		ArrayList result = new ArrayList(allRelations.size());
		Iterator it = allRelations.iterator();
		while (it.hasNext())
		{
			PlObject obj = (PlObject) it.next();
			if (obj instanceof PlRelation)
			{
 				try
				{
					// A relation is dropped when its name, class, attributes and unit attributes
					// do not match the requested attributes.
					if (attributeCheck && (!SearchUtils.matches(obj.getAtomicName(), obj.getObjectClass(), null, obj.getAttributes(0),
													obj.getUnitAttributes(null), matchingAttributes, null, null)))
						continue;
				}
				catch (PlException e)
				{
					// Persistence failures while reading attributes become XfsNamingException with
					// the same message.
					throw new XfsNamingException(e.getMessage(), e);
				}

                // Excludes exactly the relations whereUsedList keeps: those named as the Target
                // atom and those of xfs type 3 or 4.
                if (obj.getAtomicName().equals("com.sap.portal.pcd.gl.xfs.dl.Target")
                        || obj.getXfsType() == 3
                        || obj.getXfsType() == 4)
                    continue;

                result.add(new RelationAnchor(obj.getName().toString(), getTreeId(obj.getNamespace())));
            }
        }
		return result;
	}

	/**
	 * This and the following three setters only reach an optimizing CacheManager; with a
	 * HardCacheManager or no manager they do nothing.
	 */
	public void setObjectClassLevel1(String objectClassLevel)
	{
		if(cacheManager != null)
		{
			if( cacheManager instanceof CacheManager)
				((CacheManager)cacheManager).setObjectClassLevel1(objectClassLevel);
		}
	}

	public void setObjectClassLevel2(String objectClassLevel)
	{
		if(cacheManager != null)
		{
			if( cacheManager instanceof CacheManager)
				((CacheManager)cacheManager).setObjectClassLevel2(objectClassLevel);
		}
	}

	public void setObjectClassLevelMinusOne(String objectClassLevelMinusOne)
	{
		if(cacheManager != null)
		{
			if( cacheManager instanceof CacheManager)
				((CacheManager)cacheManager).setObjectClassLevelMinusOne(objectClassLevelMinusOne);
		}
	}

	public void setHardReferenceLimit(int hardReferenceLimit)
	{
		if(cacheManager != null)
		{
			if( cacheManager instanceof CacheManager)
				((CacheManager)cacheManager).setHardReferenceLimit(hardReferenceLimit);
		}
	}

	/**
	 * Null when neither the optimizer nor hard references were configured at init.
	 */
	public AbstractCacheManager getCacheManager()
	{
		return cacheManager;
	}
}
