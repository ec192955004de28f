package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ITrace;
import com.torberel.portal.softcache.IKeyFactory;
import com.torberel.portal.softcache.ISoftCache;
import com.torberel.portal.softcache.ISoftCaches;
import com.torberel.portal.softcache.ISoftCachesAdministration;

import java.util.Enumeration;
import java.util.Iterator;

import javax.naming.NamingException;

/**
 * Singleton class for PCD Base Services Layer factory function
 * and for BasicObject caching
 */
public class BasicFactory
{
  private XfsConfiguration config;
  private ITrace trace;

  // the ID of the underlying single basic cache instance:
  private final static String BASIC_CACHE_ID = "SingleBasicCache";

  // The application IDs for the PCD caches, used to distinguish various caches.
  private static String CACHE_APPLICATION_ID_BASIC_DATA = "basic.data";
  /**
   * Each application ID gets its own SoftCaches instance in init, so the four trees never share
   * cache entries.
   */
  private static String CACHE_APPLICATION_ID_BASIC_USER = "basic.user";
  private static String CACHE_APPLICATION_ID_BASIC_SCHEMA = "basic.schema";
  private static String CACHE_APPLICATION_ID_BASIC_UCD = "basic.ucd";

  /**
   * Converts string object IDs into PcdNames so that cached keys can be compared with startsWith
   * in removeBasicObjectFromCache; an ID that cannot be converted stays a String.
   */
  private IKeyFactory keyFactory = new IKeyFactory() {
    public Object getCacheId(String cacheInstanceId) {
      // no conversion is necessary
      return cacheInstanceId;
    }

    public Object getObjectId(String anObjectId)
    {
      try {
        return PcdName.getAnInstance().appendUrl(anObjectId, true);
      } catch (NamingException e) {
        trace.message(1, config.getBasicNotifLocation(),
          "[BasicFactory.KeyFactory.getObjectId] \"", anObjectId, "\" not convertible to PcdName.");
        return anObjectId;
      }
    }
  } ;

  // Cache IDs for accessing the configuration arrays
  // of the core caches:
  public static final int SCHEMA = 0;
  /**
   * These values index the caches array and are also the tree IDs passed to getRoot and the
   * BasicObject constructors.
   */
  public static final int DATA   = 1;
  public static final int USER   = 2;
  public static final int UCD    = 3;


  private XfsFactory xfsFactory;

  // the caches used for storing the basic objects:
  private ISoftCaches[] caches;

  /**
   * Created eagerly, but unusable until init has run, because caches, config and trace are all
   * null before that.
   */
  private static final BasicFactory INSTANCE = new BasicFactory();

  public static BasicFactory getInstance()
  {
    return INSTANCE;
  }

  private BasicFactory()
  {
  }

  /**
   * Must be called before any cache access; the key factory must be set on each instance so keys
   * are converted as above.
   */
  public void init()
  {
    config = XfsConfiguration.getInstance();
    trace = Pcd.getInstance().getTrace();
    xfsFactory = XfsFactory.getInstance();
    ISoftCachesAdministration cacheAdmin = Pcd.getInstance().getCacheAdmin();
    // get a SoftCaches instances for assembly the BasicContext cache:
    caches = new ISoftCaches[4];
    caches[SCHEMA] = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_BASIC_SCHEMA);
    caches[DATA]   = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_BASIC_DATA);
    caches[USER]   = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_BASIC_USER);
    caches[UCD]    = cacheAdmin.getNewSoftCachesInstance(CACHE_APPLICATION_ID_BASIC_UCD);
    caches[SCHEMA].setKeyFactory(keyFactory);
    caches[DATA].setKeyFactory(keyFactory);
    caches[USER].setKeyFactory(keyFactory);
    caches[UCD].setKeyFactory(keyFactory);
  }

  /**
   * Only the references are dropped; any call after this fails on the null caches or trace until
   * init runs again.
   */
  public void shutdown()
  {
    config = null;
    trace = null;
    xfsFactory = null;
    // be nice to the garbage collector,
    // but *do not* clear or shutdown the SoftCaches instances here!!
    caches = null;
  }

  /**
   * This method retrieves the requested treeRoot and
   * creates a corresponding Base Object if necessary.
   *
   */
  protected synchronized BasicContext getRoot(int which) throws NamingException
  {
    // Synchronized so that two threads missing the cache at the same moment do not each create and
    // cache their own root.
    BasicContext basicContext = null;
    // create an empty PcdName here, which then
    // can be used to access the cached basic object:
    PcdName emptyName = PcdName.getAnInstance();
    // The root of each tree is cached under the empty name.
    basicContext = (BasicContext) getBasicObjectFromCache(which, emptyName);
    if (basicContext == null)
    {
      // root is not in cache yet
      // Get a Xfs representation of the root which is NOT connected
      // to any parent.
      basicContext = new BasicContext(null, xfsFactory.getRoot(which), null, which);
      // On a miss the empty name becomes the cache key and is made read-only, so it is only closed
      // on a hit.
      putBasicObjectIntoCache(which, emptyName, basicContext);
    }
    else
    {
      // cache hit - the PcdName not used here below,
      // close it before return:
      emptyName.close();
    }
    return basicContext;
  }

  public BasicContext getDataRoot() throws NamingException
  {
    return getRoot(DATA);
  }

  public BasicContext getUserRoot() throws NamingException
  {
    return getRoot(USER);
  }

  public BasicContext getSchemaRoot() throws NamingException
  {
    return getRoot(SCHEMA);
  }

  public BasicContext getUcdRoot() throws NamingException
  {
    return getRoot(UCD);
  }

  // returns the cache instance corresponding
  // to the given cache ID:
  private ISoftCache getCacheInstance(int which)
  {
    return caches[which].getCache(BASIC_CACHE_ID, true);
  }

  /**
   * Retrieves a Base Object for a given name.
   */
  public Object getBasicObject(int which, PcdName name, TransactionHandle transactionHandle) throws NamingException
  {
    BasicContext root = getRoot(which);
    Enumeration nameEnum = name.getAll();
    Object obj = root;
    while (nameEnum.hasMoreElements())
    {
      String atomicName = (String) nameEnum.nextElement();
      try
      {
        // Each step resolves one atomic name from the object found so far; an empty name returns
        // the root itself.
        obj = ((BasicContext) obj).lookup(transactionHandle, atomicName);
      }
      catch (ClassCastException e)
      {
        throw new XfsNamingException("[BasicFactory.getBasicObject] Failed to access " + name.toString() + " since " + atomicName + " is not a BasicContext.", e);
      }
    }
    return obj;
  }

  /*
   Returns null if the basic object cannot be found with the given name.
  */
  public BasicObjectBase getBasicObjectFromCache(int which, PcdName nameOfTheObject)
  {
    ISoftCache cache = getCacheInstance(which);
    return (BasicObjectBase) cache.get(nameOfTheObject);
  }

  /**
   * Puts an object into the cache that was retrieved outside of this factory.

   @param nameOfTheObject A read-only name - no read-only cloning is performed here!
  */
  public void putBasicObjectIntoCache(int which, PcdName nameOfTheObject, BasicObjectBase basicObject)
  {
    if (basicObject != null)
    {
      ISoftCache cache = getCacheInstance(which);
      // The name passed in is itself made read-only and used as the key, not a copy, so the caller
      // must not change it afterwards.
      cache.put(nameOfTheObject.setReadOnly(), basicObject);
    }
  }

  /** Utility method for flushing basicObjects from the cache.*/
  public void removeBasicObjectFromCache(int which, PcdName nameOfTheObject, boolean recursive)
  {
    if (trace.levelIsActive(4, config.getBasicNotifLocation()))
    {
      trace.message(4, config.getBasicNotifLocation(), "[BasicFactory] removeBasicObjectFromCache called at ", nameOfTheObject, " with recursive=" + recursive, ".");
    }
    ISoftCache cache = getCacheInstance(which);
    cache.remove(nameOfTheObject);
    if (recursive)
    {
      // Recursive removal scans every cached ID and removes those that start with the given name,
      // so its cost grows with the cache size.
      Iterator cachedMembers = cache.getObjectIds();
      while (cachedMembers.hasNext())
      {
        // Assumes every key is a PcdName; a String key left by a failed conversion in the key
        // factory would raise ClassCastException here.
        PcdName nextId = (PcdName) cachedMembers.next();
        if (nextId.startsWith(nameOfTheObject))
        {
          cache.remove(nextId);
        }
      }
    }
  }

}
