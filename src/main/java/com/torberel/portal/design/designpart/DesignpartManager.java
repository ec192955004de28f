/*
 * Keeps an in-memory cache of design parts, keyed by their part-info objects, and loads, creates,
 * deletes and saves them through a design-part marshaller. The constructor registers every part id
 * the marshaller reports, with no data loaded; getDesignPart loads a part's data on first use and
 * caches it. Deletions are only recorded, and saveDesignparts later deletes, updates or inserts
 * them in the persistency layer. A daemon CacheCleaner thread wakes at a configured interval and
 * evicts modified parts that have not been accessed for longer than that interval. It persists
 * each such part first. All access to the cache map is synchronized on the map itself.
 */
package com.torberel.portal.design.designpart;

import com.torberel.portal.design.CannotDeleteItemException;
import com.torberel.portal.design.CannotPersistItemException;
import com.torberel.portal.design.CssDeclarationParameterPoolKernel;
import com.torberel.portal.design.DesignpartAlreadyExistsException;
import com.torberel.portal.design.GenericDesignParameter;
import com.torberel.portal.design.IBrowserDescriptor;
import com.torberel.portal.design.IPortalDesignPartInfo;
import com.torberel.portal.design.IPortalDesignVersionInfo;
import com.torberel.portal.design.IPortalDesignpart;
import com.torberel.portal.design.IPortalSubdesignpart;
import com.torberel.portal.design.InvalidDesignpartIdException;
import com.torberel.portal.design.LinkableGenericDesignParameter;
import com.torberel.portal.design.PortalDesignpartException;
import com.torberel.portal.design.browser.IBrowserDescriptorHandler;
import com.torberel.portal.design.log.ILogger;
import com.torberel.portal.design.log.LogLevel;
import com.torberel.portal.design.log.LogManager;
import com.torberel.portal.design.persistency.IDesignpartPersistencyManager;
import com.torberel.portal.design.persistency.IPersistencyManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 *  Class for managing designparts.
 */

public class DesignpartManager {
  /**
   * Compile-time switch that nothing in this class reads; debug output is driven by the logger's
   * level checks instead.
   */
  private static final boolean DEBUG = false;

  /**
   * Shared with the nested CacheCleaner, which logs through its owning manager's logger.
   */
  private final ILogger logger = LogManager.getLogger("designPartManagerLogger");

  /**
   * Prefix for the ids produced by getNextContentId.
   */
  public static final String CONTENT_ID = "$content";

  /**
   * Running suffix for content ids; it starts at 0 and only grows for the lifetime of this
   * manager.
   */
  private int contentIdCounter = 0;
  /**
   * Parameter pool handed to every loaded part and scanned by the cleaner to drop references into
   * evicted parts.
   */
  private final CssDeclarationParameterPoolKernel cssDeclParamPoolKernel;

  private IBrowserDescriptorHandler browsers = null;        // browser configuration object

  /**
   * Keys are the infos of all known parts, values the loaded DesignPart or null when the part is
   * known but its data is not cached. A null value is how isLoaded, getDesignPart and the cleaner
   * tell "not loaded" from "loaded".
   */
  private Map designParts = new HashMap(32);               // designparts cache
  /**
   * Infos of parts removed by deleteDesignpart that still have to be deleted in the persistency
   * layer by saveDesignparts.
   */
  private Set deletedDesignParts = new HashSet(8);


  private IDesignpartMarshaller designpartMarshaller;                  // Unmarshaller for unmarshalling designpart xml files.

  /**
   * Started by the constructor, and stopped and cleared by release.
   */
  private CacheCleaner cacheCleaner = null;               // Cache cleaner


    /**
     *  Creates a new <CODE>DesignpartMnager</CODE> instance.
     */

  public DesignpartManager(CssDeclarationParameterPoolKernel cssDeclParamPoolKernel, IBrowserDescriptorHandler browsers) {
    // Passes a null persistency manager on to the main constructor.
    this(null, cssDeclParamPoolKernel, browsers);
  }


  /**
   * Validates the required collaborators and then registers every part id the marshaller lists.
   * Failures while registering are logged but not thrown, so construction still completes,
   * possibly with fewer known parts. The cleaner thread is started in every case.
   */
  public DesignpartManager(IPersistencyManager pManager, CssDeclarationParameterPoolKernel cssDeclParamPoolKernel, IBrowserDescriptorHandler browsers) {
    if (browsers == null) {
      throw new IllegalArgumentException("Browsers must not be null.");
    }
    if (cssDeclParamPoolKernel == null) {
      throw new IllegalArgumentException("cssDeclParamPoolKernel must not be null.");
    }
    this.cssDeclParamPoolKernel = cssDeclParamPoolKernel;

    this.browsers = browsers;

    try {
      // The persistency manager is cast to the design-part specific interface, so a manager of
      // another kind fails here and is caught by the outer handler.
      designpartMarshaller = new DesignPartXmlMarshaller((IDesignpartPersistencyManager)pManager, this, browsers);

      if (designpartMarshaller != null) {
        // Ids known to the persistency layer; only their infos are read now, and the part data is
        // loaded lazily by getDesignPart.
        String[] designpartIds = designpartMarshaller.getAvailableDesignparts();

        int length = designpartIds.length;
        for (int i = 0; i < length; i = i +1) {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Setting up designpart \"").append(designpartIds[i]).append("\"."));
          }
          // Null or empty ids are skipped with a warning instead of aborting the whole setup.
          if (designpartIds[i] != null && designpartIds[i].length() != 0) {
            IPortalDesignPartInfo dpi = null;
            DesignPart dp = null;
            try {
              // A failure for one id is logged and leaves dpi null, so the next check also logs it
              // and the loop goes on with the next id.
              dpi = designpartMarshaller.getDesignPartInfo(designpartIds[i]);
            } catch (Exception ex) {
              if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append("Exception caught during getting designpartinfo from designpart marshaller: ").append(ex.getMessage()), ex);
              }
            }
            if (dpi == null) {
              if (logger.doLog(LogLevel.ERROR)) {
                logger.error(new StringBuffer(128).append("No designpartinfo available for designpartId \"").append(designpartIds[i]).append("\"."));
              }
            }
            else {
              synchronized (designParts) {
                // Registered with a null value: the part is known but not loaded, so the first
                // getDesignPart call loads it.
                designParts.put(dpi, null);
              }
              if (logger.doLog(LogLevel.DEBUG)) {
                logger.debug(new StringBuffer(128).append("DesignpartInfo for design \"").append(dpi.getId()).append("\" inserted into keySet of designpartInfo cache."));
              }
            }
          } else {
            if (logger.doLog(LogLevel.WARNING)) {
              logger.warning(new StringBuffer(128).append("Invalid designpartId recognized \"").append(designpartIds[i]).append("\"."));
            }
          }
        }
      } else {
        if (logger.doLog(LogLevel.FATAL_ERROR)) {
          logger.fatalError("No designpartMarshaller available. Unable to setup designparts");
        }
      }
    } catch (Exception ex) {
      if (logger.doLog(LogLevel.ERROR)) {
        logger.error(new StringBuffer(128).append("Exception caught during setting up designparts: ").append(ex.getMessage()), ex);
      }
    }
    // Started outside the try block, so the cleaner runs even when part setup failed. A bad
    // cleaner config that throws a RuntimeException propagates out of this constructor.
    cacheCleaner = new CacheCleaner(this);
    cacheCleaner.start();
  }

    /**
     *  Call this method if deleting object for cleanup any buffers etc.
     *  this method also stops the CacheCleaner daemon thread.
     */

  public void release() {
    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug("DesignpartManager.release() has been called.");
    }

    // stopCacheCleaner sets the stop flag and interrupts the sleeping thread, which then leaves
    // its loop.
    cacheCleaner.stopCacheCleaner();
    cacheCleaner = null;

    if (logger.doLog(LogLevel.DEBUG)) {
      logger.debug("DesignpartManager.release() has been executed.");
    }
  }



    /** 
     *  Creates an unigue id for a content. Has to be used for inserting content into the designpart.
     */

  public String getNextContentId() {
    // Returns the prefix followed by the current counter, then increments it: the first call
    // yields "$content0", the second "$content1".
    return new StringBuffer(16).append(CONTENT_ID).append(String.valueOf(contentIdCounter++)).toString();
  }



        /**
         *  Creates a new Designpart from a designpartId. Returns an <CODE>IPortalDesignpart</CODE> object.
         *
         *  @param designpartId      The ID of the Designpart
         *
         *  @return  An <code>IPortalDesignpart</code> object
         *
         *  @exception InvalidDesignpartIdException  Is thrown if the designpart id is not valid.
         */

  public IPortalDesignpart createDesignpart(String designpartId) throws CannotPersistItemException {
    // Null or empty ids are rejected before any info object is built.
    if (designpartId == null || designpartId.length() == 0) {
      throw new IllegalArgumentException(new StringBuffer().append("Invalid designpartId: \"").append(designpartId).append("\".").toString());
    }
    // Starts from an empty info: empty name and description strings, version "0.0.0.0.0", all
    // flags false, and no subparts or versions.
    DesignPartInfo newDesignpartInfo = new DesignPartInfo(designpartId, new String(), new String(), "0.0.0.0.0", false, false, false, false, new IPortalSubdesignpart[0], new IPortalDesignVersionInfo[0]);
    

    if (!isValidDesignpartId(designpartId)) {
      throw new InvalidDesignpartIdException(new StringBuffer().append("DesignpartId is \"").append(designpartId).append("\" not a vaild designpart id.").toString());
    }

    DesignPart newDesignPart = null;

    // The existence check and the insert happen under one lock, so two concurrent creations of an
    // equal info cannot both insert. Detection depends on how DesignPartInfo defines equality and
    // hashing.
    synchronized (designParts) {         // check if designpart already exists; insert if not
      if (designParts.containsKey(newDesignpartInfo)) {
        throw new DesignpartAlreadyExistsException(new StringBuffer().append("Designpart \"").append(designpartId).append("\" already exists.").toString());
      }
      newDesignPart = new DesignPart(newDesignpartInfo, this, browsers, cssDeclParamPoolKernel);
      // The ready state is raised twice on the fresh part before it is cached; DesignPart defines
      // what those states mean.
      newDesignPart.incrementReadyState();
      newDesignPart.incrementReadyState();

      designParts.put(newDesignpartInfo, newDesignPart);
    }
    // Persisted outside the lock and without preview. If this throws, the new part stays
    // registered in the cache.
    insertDesignPart(newDesignPart, false);     // insert empty designpart
    // Returns the instance just cached, and the lookup also refreshes its access time.
    return getDesignPart(newDesignpartInfo);
  }



        /**
         *  Deletes a Designpart.
         *  Returns true, if the Designpart existed and has been deleted.
         *
         *  @param designpart       The Designpart to delete
         *
         *  @return  true/false
         */

  public boolean deleteDesignpart(IPortalDesignpart designpart) {
    DesignPart deletedDesignpart = null;
    boolean known;

    synchronized (designParts) {
      // The key is checked before removal because a loaded-or-not part may map to null, so
      // remove's return value alone cannot tell whether the key existed.
      known = designParts.containsKey(designpart.getDesignpartInfo());
      deletedDesignpart = (DesignPart)designParts.remove(designpart.getDesignpartInfo());
    }

    if (known) {
      deletedDesignParts.add(designpart.getDesignpartInfo());
    }

    return known;
  }



  /**
   * Delegates to the marshaller; used by saveDesignparts and by the cleaner before eviction.
   */
  public void updateDesignPart(DesignPart designPart, boolean preview) throws CannotPersistItemException {
    designpartMarshaller.updateDesignPart(designPart, preview);
  }

  private void insertDesignPart(DesignPart designPart, boolean preview) throws CannotPersistItemException {
    designpartMarshaller.insertDesignpart(designPart, preview);
  }



  /**
   * Forces every known part that is not yet cached to load; parts already cached only get their
   * access time refreshed.
   */
  public final void loadDesignparts() {
    Iterator it = designParts.keySet().iterator();
    while (it.hasNext()) {
      getDesignPart((IPortalDesignPartInfo)it.next());
    }
  }


  /**
   * Returns one slot per known part, and holds null for parts whose data is not currently cached.
   */
  public final DesignPart[] getDesignparts() {
    DesignPart[] result = null;
    synchronized (designParts) {
      result = (DesignPart[])designParts.values().toArray(new DesignPart[0]);
    }
    return result;
  }


  /**
   * Returns a snapshot copy taken under the lock, so callers can iterate it while the cache
   * changes.
   */
  public final IPortalDesignPartInfo[] getAvailableDesignparts() {
    IPortalDesignPartInfo[] result = null;
    synchronized (designParts) {
      result = (IPortalDesignPartInfo[])designParts.keySet().toArray(new IPortalDesignPartInfo[0]);
    }

    return result;
  }

  /**
   * Finds a known info by linear search, comparing its id with the given one. An id with no match,
   * including null, ends in a PortalDesignpartException.
   */
  public final IPortalDesignPartInfo getDesignPartInfo(String designpartId) {
    Iterator it = null;
    
    synchronized (designParts) {
      it = designParts.keySet().iterator();
    }

    if (it != null) {
      while (it.hasNext()) {
        IPortalDesignPartInfo designpartInfo = (IPortalDesignPartInfo)it.next();
        if (designpartInfo.getId().equals(designpartId)) {
          return designpartInfo;
        }
      }

      throw new PortalDesignpartException(new StringBuffer().append("No designpart for id \"").append(designpartId).append("\" available.").toString());
    } else {
      throw new PortalDesignpartException("No designparts iterator available.");
    }
  }



        /**
         *  Returns a Designpart for a designpart id.
         *  Throws a <code>PortalDesignpartException</code>, if the Designpart does not exist.
         *
         *  @param designpartId      The ID of the Designpart
         *
         *  @return   DesignPart object.
         */

  public DesignPart getDesignPart(String designpartId) {
    // Resolves the id to its registered info first, so unknown ids fail with
    // PortalDesignpartException before any loading.
    return getDesignPart(getDesignPartInfo(designpartId));
  }




  /**
   * Returns the cached data or loads it from the marshaller and caches it. Every call records an
   * access time that the cleaner uses for eviction. The whole lookup and load runs while holding
   * the cache lock, so other cache users and the cleaner wait for it.
   */
  public DesignPart getDesignPart(IPortalDesignPartInfo designpartInfo) {
    if (designpartInfo == null) {
      throw new IllegalArgumentException("designpartInfo must not be null.");
    }

    DesignPart result = null;

    synchronized (designParts) {
      // Only registered infos are accepted; unknown ones are rejected instead of being loaded.
      if (!designParts.keySet().contains(designpartInfo)) {
        throw new PortalDesignpartException(new StringBuffer().append("DesignpartInfo \"").append(designpartInfo.getId()).append("\" is not known by the designManager.").toString());
      }


      DesignPartInfo dpInfo;
      try {
        // Only this package's info implementation is accepted, because the access time lives on
        // it.
        dpInfo = (DesignPartInfo)designpartInfo;
      } catch(ClassCastException ex) {
        throw new PortalDesignpartException("DesignpartInfo is not instance of DesignPartInfo. DesignpartInfo comes from other implementation.");
      }

      // Refreshed on every lookup, cached or not; this is the timestamp the cleaner compares
      // against its maximum cache time.
      dpInfo.setAccessTime();
      result = (DesignPart)designParts.get(designpartInfo);
    
      if (result == null) {
        // not cached yet, load it from the persistency layer
        result = designpartMarshaller.getDesignpart(dpInfo);
        
        // Known in the cache but missing in the persistency layer is logged as fatal and reported
        // to the caller.
        if (result == null) {
          if (logger.doLog(LogLevel.FATAL_ERROR)) {
            logger.fatalError(new StringBuffer(128).append("Designpart data for designpart \"").append("\"").append(designpartInfo.getId()).append("\" neither found in cache nor in persistency layer."));
          }
          throw new PortalDesignpartException(new StringBuffer().append("Designpart data for designpart \"").append(designpartInfo.getId()).append("\" not found.").toString());
        } else {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Designpart data for designpart \"").append(designpartInfo.getId()).append("\" found in persistencyLayer."));
          }
          try {
            // The pool kernel is set before the parameters are initialized, because initialization
            // runs on the freshly loaded part.
            result.setDesignParameterPoolKernel(cssDeclParamPoolKernel);
            result.initializeParameters();
      
            // Cached only after setup succeeded; on failure the value stays null, so the next call
            // tries to load again.
            designParts.put(designpartInfo, result);
            if (logger.doLog(LogLevel.DEBUG)) {
              logger.debug(new StringBuffer(128).append("Designpart data for designpart \"").append(designpartInfo.getId()).append("\" inserted into cache."));
            }
          } catch (Exception ex) {
            if (logger.doLog(LogLevel.ERROR)) {
              logger.error(new StringBuffer(128).append("Exception caught during setting up designpart \"").append(designpartInfo.getId()).append("\": ").append(ex.getMessage()), ex);
            }
            
            ex.printStackTrace();
            throw new PortalDesignpartException(new StringBuffer().append("Designpart \"").append(designpartInfo.getId()).append("\" could not be set up: ").append(ex.getMessage()).toString());
          }
        }
      } else {
        if (logger.doLog(LogLevel.DEBUG)) {
          logger.debug(new StringBuffer(128).append("Designpart data for designpart \"").append(designpartInfo.getId()).append("\" found in cache."));
        }
      }
    }

    return result;
  }


  /**
   * Applies the browser change to every known part. getDesignPart loads any part that is not
   * cached, so after this call every known part is cached.
   */
  public void addBrowserSection(IBrowserDescriptor browser) {
    IPortalDesignPartInfo[] designPartInfos = getAvailableDesignparts();
    int length = designPartInfos.length;
    for (int i = 0; i < length; i = i + 1) {
      getDesignPart(designPartInfos[i]).addBrowserSection(browser);
    }
  }

  /**
   * Same as addBrowserSection, so it also loads every known part into the cache.
   */
  public void deleteBrowserSection(IBrowserDescriptor browser) {
    IPortalDesignPartInfo[] designPartInfos = getAvailableDesignparts();
    int length = designPartInfos.length;
    for (int i = 0; i < length; i = i + 1) {
      getDesignPart(designPartInfos[i]).deleteBrowserSection(browser);
    }
  }

  /**
   * Persists all pending changes: recorded deletions first, then every loaded part, updated when
   * the marshaller already lists its id and inserted otherwise. Known parts whose data is not
   * cached are skipped. If any marshaller call throws, the save stops at that point.
   */
  public void saveDesignparts(boolean preview) throws CannotPersistItemException, CannotDeleteItemException {
    // Deletions run before all updates and inserts, and each one is dropped from the set once it
    // has been issued without preview (a preview delete only makes a backup).
    Iterator deletedDesignparts = deletedDesignParts.iterator();
    while (deletedDesignparts.hasNext()) {
      designpartMarshaller.deleteDesignpart((IPortalDesignPartInfo)deletedDesignparts.next(), preview);
      if (!preview) {
        deletedDesignparts.remove();
      }
    }
    IPortalDesignPartInfo[] designpartInfos = getAvailableDesignparts();
    // Ids the marshaller currently reports; they are read after the deletions, so parts just
    // deleted are no longer listed.
    Collection designpartIdsOnFileSystem = Arrays.asList(designpartMarshaller.getAvailableDesignparts());

    int length = designpartInfos.length;
    for (int i = 0; i < length; i++) {
      // isLoaded is read without the cache lock, and getDesignPart below refreshes each written
      // part's access time.
      if (isLoaded(designpartInfos[i])) {
        if (designpartIdsOnFileSystem.contains(designpartInfos[i].getId())) {
          // designpart has to be updated
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Updating designpart \"").append(designpartInfos[i].getId()).append("\"."));
          }
          updateDesignPart(getDesignPart(designpartInfos[i]), preview);
        } else {
          if (logger.doLog(LogLevel.DEBUG)) {
            logger.debug(new StringBuffer(128).append("Inserting designpart \"").append(designpartInfos[i].getId()).append("\"."));
          }
          insertDesignPart(getDesignPart(designpartInfos[i]), preview);
        }
      }
    }
  }



  /**
   * Sets a flag that the cleaner checks each time it wakes; a pass already in progress is not
   * interrupted. It has no effect when the cleaner is configured inactive.
   */
  public void suspendCacheCleaning() {
    cacheCleaner.suspendCacheCleaner();
  }

  public void unsuspendCacheCleaning() {
    cacheCleaner.unsuspendCachCleaner();
  }



  /**
   * Called by createDesignpart after the empty id check; this implementation accepts every id.
   */
  private boolean isValidDesignpartId(String designId) {
    return true;
  }


  /**
   * A null value means the part is known but its data is not cached.
   */
  private boolean isLoaded(IPortalDesignPartInfo designpart) {
    return designParts.get(designpart) != null;
  }


  /**
   * Daemon thread that periodically evicts cached parts. It reads its settings once at
   * construction from a properties resource on the class path. It sleeps for the configured time
   * between passes and takes the cache lock for each pass.
   */
  static private class CacheCleaner extends Thread {
    /**
     * Set once by stopCacheCleaner; run leaves its loop when it sees it.
     */
    private boolean stop;
    private boolean suspend;
    /**
     * From the config file's active property; when false, run stops itself at once and suspend
     * requests are ignored.
     */
    private boolean active;
    /**
     * Ensures the "running" message is logged only once.
     */
    private boolean runMessage;

    private static final String CONFIG_FILE = "/META-INF/services/com.torberel.portal.design.DesignPartCacheCleanerConfig";
    private static final String CONFIG_MAX_CACHE_TIME = "maxCacheTime";
    private static final String CONFIG_ACTIVE = "active";

    /**
     * Both the sleep interval between passes and the idle age after which a modified part is
     * evicted.
     */
    private long max_cache_time;

    private final DesignpartManager designpartManager;

    CacheCleaner(DesignpartManager designpartManager) {
      super();

      this.designpartManager = designpartManager;

      stop = false;
      suspend = false;
      active = true;
      runMessage = false;

      // 5 * 60 * 1000 = 300000 ms, used only when the config file is absent or cannot be read.
      max_cache_time = 5 * 60 * 1000;     // default to 5 min.

      // As a daemon, this thread does not keep the JVM alive if release is never called.
      setDaemon(true);
      setName("DesignpartManagerCacheCleanerDaemonThread");
  

      InputStream is = null;
      try {
        is = getClass().getResourceAsStream(CONFIG_FILE);
        if (is == null) {
          if (designpartManager.logger.doLog(LogLevel.WARNING)) {
            designpartManager.logger.warning(new StringBuffer().append("Config file \"").append(CONFIG_FILE).append("\" is not available, default values will be used. MaxCacheTime: ").append(max_cache_time).append(" milliseconds, active: ").append(active).append(".").toString());
          }
        } else {
          is = new BufferedInputStream(is);

          Properties config = new Properties();
          // A missing maxCacheTime key falls back to 30000 ms (30 seconds), unlike the 300000 ms
          // used when the whole file is missing. A missing active key means true.
          config.load(is);
          active = Boolean.valueOf(config.getProperty(CONFIG_ACTIVE, Boolean.TRUE.toString())).booleanValue();
          // Parsed as an int, so a non-numeric value or one beyond the int range throws
          // NumberFormatException. That exception goes through the RuntimeException branch below
          // and is rethrown to the manager's constructor.
          max_cache_time = Integer.parseInt(config.getProperty(CONFIG_MAX_CACHE_TIME, "30000"));
          if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
            designpartManager.logger.debug(new StringBuffer().append(CONFIG_FILE).append(" has been read. Active set to \"").append(active).append("\", maxCacheTime set to ").append(max_cache_time).append(" milliseconds.").toString());
          }
        }
      } catch (IOException ex) {
        if (designpartManager.logger.doLog(LogLevel.WARNING)) {
          designpartManager.logger.warning(new StringBuffer().append("IOException caught while setting up CacheCleaner, default values will be used. MaxCacheTime: ").append(max_cache_time).append(" milliseconds, active: ").append(active).append(". Message was: ").append(ex.getMessage()).toString(), ex);
        }
      } catch (RuntimeException ex) {
        if (designpartManager.logger.doLog(LogLevel.WARNING)) {
          designpartManager.logger.warning(new StringBuffer().append("RuntimeException caught while setting up CacheCleaner, default values will be used. MaxCacheTime: ").append(max_cache_time).append(" milliseconds, active: ").append(active).append(". Message was: ").append(ex.getMessage()).toString(), ex);
        }
        // Rethrown after logging, so a malformed config aborts creation of both the cleaner and
        // its manager.
        throw ex;
      } finally {
        // Closes the buffered wrapper when one was created, which also closes the resource stream.
        if (is != null) {
          try {
            is.close();
          } catch (IOException ex) {
            if (designpartManager.logger.doLog(LogLevel.WARNING)) {
              designpartManager.logger.warning(ex.getMessage(), ex);
            }
          }
        }
      }
    }

    /**
     * Synchronized and guarded by the flag, so repeated calls interrupt and log only once.
     */
    synchronized void stopCacheCleaner() {

      if (stop) {
        return;
      }

      stop = true;
      // Wakes the thread from its sleep so it does not wait out the full interval before stopping.
      interrupt();

      if (designpartManager.logger.doLog(LogLevel.INFO)) {
        designpartManager.logger.info("Cache cleaner will be stopped.");
      }
    }


    void suspendCacheCleaner() {
      if (!active) {
        return;
      }
      suspend = true;
      if (designpartManager.logger.doLog(LogLevel.INFO)) {
        designpartManager.logger.info("Designpart cache cleaner has been suspended.");
      }
    }

    void unsuspendCachCleaner() {
      if (!active) {
        return;
      }
      suspend = false;
      if (designpartManager.logger.doLog(LogLevel.INFO)) {
        designpartManager.logger.info("Designpart cache cleaner has been unsuspended.");
      }
    }



    /**
     * Loops until stopped: it sleeps max_cache_time, then runs one cleaning pass unless suspended.
     * A stop during sleep interrupts it, and if cleaning is not suspended one final pass still
     * runs before the loop exits.
     */
    public void run() {
      if (!runMessage) {
        if (designpartManager.logger.doLog(LogLevel.INFO)) {
          designpartManager.logger.info("Designpart cache cleaner is running.");
        }
        runMessage = true;
      }

      if (!active) {
        // An inactive cleaner stops itself before the first sleep, so it never cleans; the thread
        // then ends.
        stopCacheCleaner();
      }

      long start;
      while (!stop) {
        try {
          // An interrupt only ends the sleep early; whether to continue is decided by the stop
          // flag at the loop head.
          sleep(max_cache_time);
        } catch (InterruptedException ex) {
          if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
            designpartManager.logger.debug(new StringBuffer(128).append("Cache cleaner thread has been interruppted: ").append(ex.getMessage()));
          }
        }

        // Suspension skips a pass but keeps the thread sleeping and waking at the same interval.
        if (!suspend) {
          if (designpartManager.logger.doLog(LogLevel.INFO)) {
            designpartManager.logger.info("Cleaning designpart cache.");
          }
          start = System.currentTimeMillis();
          cleanCache();
          if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
            designpartManager.logger.debug(new StringBuffer(128).append("Designpart cache cleared in ").append(System.currentTimeMillis() - start).append(" milliseconds."));
          }
        } else {
          if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
            designpartManager.logger.info("Designpart cache cleaning is suspended. Clearing will not be performed.");
          }
        }
      }

      if (designpartManager.logger.doLog(LogLevel.INFO)) {
        designpartManager.logger.info("Designpart cache cleaner has been finished work.");
      }
    }


    /**
     * Holds the cache lock for the whole pass. Parts not loaded, and loaded parts not modified,
     * are left as they are. Only modified parts idle longer than max_cache_time are persisted and
     * evicted. Eviction puts null for an existing key, which leaves the key set unchanged, so the
     * iteration can go on.
     */
    private void cleanCache() {
      synchronized (designpartManager.designParts) {
        Iterator it = designpartManager.designParts.keySet().iterator();
  
        while (it.hasNext()) {
          IPortalDesignPartInfo dpi = (IPortalDesignPartInfo)it.next();
          if (dpi == null) {
            // Keys must never be null; one would break the id logging and casts below, so the pass
            // is aborted instead.
            throw new IllegalStateException("null entry found in designpart keys.");
          }
          DesignPart dp = (DesignPart)designpartManager.designParts.get(dpi);
          if (dp == null) {
            if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
              designpartManager.logger.debug(new StringBuffer(128).append("No designpart data available in cache for designpart \"").append(dpi.getId()).append("\". No cache cleaning needed for this designpart."));
            }
          } else {
            if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
              designpartManager.logger.debug(new StringBuffer(128).append("Designpart \"").append(dp.getId()).append("\" has been found in cache."));
            }
            // An unmodified part is kept in the cache regardless of its idle time.
            if (!dp.hasModified()) {
              if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
                designpartManager.logger.debug(new StringBuffer(128).append("Designpart \"").append(dp.getId()).append("\" has not been modified and must not be saved."));
              }
            } else {
              DesignPartInfo dpInfo = (DesignPartInfo)dpi;
              // Age is only checked at each wake-up. With 300000 ms, a part last touched 1 s after
              // a wake-up is 299 s old at the next pass and kept, then 599 s old at the following
              // pass and evicted. A part can therefore stay cached for almost twice
              // max_cache_time.
              if (System.currentTimeMillis() - dpInfo.getLastAccess() > max_cache_time) {
                if (designpartManager.logger.doLog(LogLevel.INFO)) {
                  designpartManager.logger.info(new StringBuffer(128).append("Maximum Cache Time (").append(max_cache_time).append(" milliseconds) has been exeeded for designPart \"").append(dp.getId()).append("\". Designpart data will be removed from cache."));
                }
                removeFromCache(dpInfo);
              } else {
                if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
                  designpartManager.logger.debug(new StringBuffer(128).append("Maximum Cache Time (").append(max_cache_time).append(" milliseconds) has not been exeeded for designPart \"").append(dp.getId()).append("\"."));
                }
              }
            }
          }
        }
      }
    }

    /**
     * Persists the part if needed, drops the pool's references into it, and empties its cache slot
     * while keeping the key. It runs under the cache lock taken by cleanCache. If persisting
     * fails, it returns early and the part stays cached with its changes.
     */
    private void removeFromCache(DesignPartInfo dpInfo) {
      // This reentrant getDesignPart call returns the cached instance but also refreshes the
      // part's access time.
      if (designpartManager.getDesignPart(dpInfo).hasModified()) {
        try {
          try {
            // If the update fails, an insert is tried instead. Failures of either step are logged,
            // and the part then stays cached.
            designpartManager.updateDesignPart((DesignPart)designpartManager.designParts.get(dpInfo), false);
          } catch(CannotPersistItemException ex) {
            // Insert is the fallback when the update reports that it cannot persist the item.
            designpartManager.insertDesignPart((DesignPart)designpartManager.designParts.get(dpInfo), false);
          } catch (RuntimeException ex) {
            // update failed, try to insert the designpart instead
            designpartManager.insertDesignPart((DesignPart)designpartManager.designParts.get(dpInfo), false);
          }
          if (designpartManager.logger.doLog(LogLevel.INFO)) {
            designpartManager.logger.info(new StringBuffer(128).append("Designpart data for design \"").append(dpInfo.getId()).append("\" has been modified and has be persisted."));
          }
        } catch (Exception ex) {
          if (designpartManager.logger.doLog(LogLevel.ERROR)) {
            designpartManager.logger.error(new StringBuffer(128).append("Designpart data for design \"").append(dpInfo.getId()).append("\" has been modified but could not be persisted due to: ").append(ex.getMessage()), ex);
          }
          // Returning here skips eviction, so unsaved changes are not lost from memory.
          return;
        }
      } else {
        if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
            designpartManager.logger.debug(new StringBuffer(128).append("Designpart data for designpart \"").append(dpInfo.getId()).append("\" has not been modified. Removing data from cache without saving."));
        }
      }

      try {
        // Every pooled parameter is treated as linkable. A failed cast or any other error is only
        // logged, and eviction still goes ahead.
        GenericDesignParameter[] params = designpartManager.cssDeclParamPoolKernel.getAllParameters();
        int length = params.length;
        for (int i = 0; i < length; i = i + 1) {
          ((LinkableGenericDesignParameter)params[i]).deleteAllDescendants(dpInfo.getId());
        }
        if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
          designpartManager.logger.debug(new StringBuffer(128).append("References into designpart \"").append(dpInfo.getId()).append("\" that are hold be the parameterPool has been removed."));
        }
      } catch (Exception ex) {
        if (designpartManager.logger.doLog(LogLevel.FATAL_ERROR)) {
          designpartManager.logger.fatalError(new StringBuffer(128).append("Exception caught during removing references that are hold by designParameterPool: ").append(ex.getClass()), ex);
        }
      }

      // Keeps the info registered but marks it not loaded, so the next getDesignPart reloads it
      // from the persistency layer.
      designpartManager.designParts.put(dpInfo, null);
      // Only a hint to the JVM to reclaim the released part data.
      System.gc();

      if (designpartManager.logger.doLog(LogLevel.DEBUG)) {
        designpartManager.logger.debug(new StringBuffer(128).append("Designpart data for designpart \"").append(dpInfo.getId()).append("\" has been removed from cache."));
      }
    }
  }
}
