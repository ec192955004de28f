/*
 * Keeps a registry that maps a string prefix to one combined entry holding a navigation connector,
 * a naming handler and a redirector, so the three parts can be added, removed and looked up
 * separately under one prefix. Entries live in three hash maps chosen by type. Connectors and
 * naming handlers always go to the standard map. Redirectors go through prefixType, so prefixes
 * carrying the default-before or default-after marker get their own maps. init creates the maps
 * and must run before any other call, and every later read or write goes through one read/write
 * lock pair. Adds store a copy of the entry with the new part, and removes drop the entry only
 * when its other parts are empty.
 */
package com.torberel.portal.navigation;

import com.torberel.common.PPLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class NavigationConnectorsMap {

  // Types:
  // standard prefixes
  private static final int STANDARD = 0;
  // pre-defined redirectors
  private static final int DEFAULT_BEFORE = 1;
  private static final int DEFAULT_AFTER = 2;

  /**
   * One map per type, indexed by STANDARD, DEFAULT_BEFORE and DEFAULT_AFTER, each from a prefix
   * String to a ConnectorEntry; it is static, so all instances share the maps the latest init
   * created.
   */
  private static Map[] _entries;

  /**
   * The read lock lets lookups run together, while the write lock makes each add, remove and clear
   * exclusive, so a reader cannot run in the middle of a change to an entry.
   */
  private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
  private final Lock entriesMap_ReadLock = readWriteLock.readLock();
  private final Lock entriesMap_WriteLock = readWriteLock.writeLock();

  private PPLogger mm_logger = null;

  public NavigationConnectorsMap() {
  }

  /**
   * Creates a fresh map for each slot and so discards anything registered before; it takes no
   * lock.
   */
  public void init(PPLogger logger) {
    _entries = new Map[3];

    // initialize entries:
    for (int i=0; i<_entries.length; i++) {
      _entries[i] = new HashMap();
    }

    mm_logger = logger;
  }

  /**
   * Empties all three maps under the write lock but keeps the map objects, unlike init which
   * replaces them.
   */
  public void clear() {
    entriesMap_WriteLock.lock();
    try {
      for (int i=0; i<_entries.length; i++) {
        _entries[i].clear();
      }
    }
    finally {
      entriesMap_WriteLock.unlock();
    }
  }

  /**
   * A null connector is ignored. The copy constructor carries over any naming handler and
   * redirector already stored under the prefix, so registering a connector after its handler keeps
   * both; the cachable flag is computed once here and stored with the entry.
   */
  public void addConnector(String prefix, AbstractNavigationConnector connector) {
    if (connector != null) {
      // put the connector at the right spot
      int type = STANDARD;

      // the following statement is atomic:
      entriesMap_WriteLock.lock();
      try {
        ConnectorEntry entry = new ConnectorEntry((ConnectorEntry) _entries[type].get(prefix)); // adds all handlers if a corresponding entry exists already
        entry.isConnectorCachable = findIsConnectorCachable(prefix, connector);
        entry.connector = connector;
        _entries[type].put(prefix, entry);
      }
      finally {
        entriesMap_WriteLock.unlock();
      }
    }
  }

  /**
   * Naming handlers always go to the standard map, so a naming handler and a connector with the
   * same prefix share one entry.
   */
  public void addNamingHandler(String prefix, INavigationConnectorNamingHandler namingHandler) {
    if (namingHandler != null) {
      //TODO: should we create an "empty" connector in case no corresponding prefix exists?

      // put the naming handler at the right spot
      int type = STANDARD;

      // the following statement is atomic:
      entriesMap_WriteLock.lock();
      try {
        ConnectorEntry entry = new ConnectorEntry((ConnectorEntry) _entries[type].get(prefix)); // adds all handlers if a corresponding entry exists already
        entry.namingHandler = namingHandler;
        _entries[type].put(prefix, entry);
      }
      finally {
        entriesMap_WriteLock.unlock();
      }
    }
  }

  /**
   * Unlike the other adds, the target map comes from the prefix text: a prefix containing the
   * default-after marker lands in the default-after map, while a plain prefix lands in the
   * standard map beside that prefix's connector.
   */
  public void addRedirector(String prefix, INavigationRedirector redirector) {
    if (redirector != null) {
      //TODO: should we create an "empty" connector in case no corresponding prefix exists?

      // put the redirector at the right spot
      int type = prefixType(prefix);

      // the following statement is atomic:
      entriesMap_WriteLock.lock();
      try {
        ConnectorEntry entry = new ConnectorEntry((ConnectorEntry) _entries[type].get(prefix)); // adds all handlers if a corresponding entry exists already
        entry.redirector = redirector;
        _entries[type].put(prefix, entry);
      }
      finally {
        entriesMap_WriteLock.unlock();
      }
    }
  }

  /**
   * Each key must be a String and each value an INavigationRedirector, or the casts throw
   * ClassCastException; each pair takes the lock on its own, so a failing pair leaves the earlier
   * ones registered.
   */
  public void addRedirectors(Map redirectors) {
    if (redirectors != null) {

      //TODO: should we create an "empty" connector in case no corresponding prefix exists?

      // put the redirectors at the right spot
      Iterator it = redirectors.entrySet().iterator();
      while (it.hasNext()) {
        Entry entry = (Entry) it.next();
        String prefix = (String) entry.getKey();
        addRedirector(prefix, (INavigationRedirector) entry.getValue());
      }
    }
  }

  /**
   * Drops the whole entry when the connector was its only part; otherwise only the connector slot
   * is cleared, leaving the cachable flag as it was. An unknown prefix does nothing.
   */
  public void removeConnector(String prefix) {
    int type = STANDARD;

    // the following statement is atomic:
    entriesMap_WriteLock.lock();
    try {
      ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
      if (entry != null) {
        // if no other handler exists, remove the entry transparently from the map
        if (entry.namingHandler == null && entry.redirector == null) {
          _entries[type].remove(prefix);
        }
        else {
          entry.connector = null;
        }
      }
    }
    finally {
      entriesMap_WriteLock.unlock();
    }
  }

  /**
   * Same rule as removeConnector, applied to the naming-handler slot.
   */
  public void removeNamingHandler(String prefix) {
    int type = STANDARD;

    // the following statement is atomic:
    entriesMap_WriteLock.lock();
    try {
      ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
      if (entry != null) {
        // if no other handler exists, remove the entry transparently from the map
        if (entry.connector == null && entry.redirector == null) {
          _entries[type].remove(prefix);
        }
        else {
          entry.namingHandler = null;
        }
      }
    }
    finally {
      entriesMap_WriteLock.unlock();
    }
  }

  /**
   * Looks in the map chosen by prefixType, so removing a default redirector needs the full marked
   * prefix, as unRegisterConnector builds it.
   */
  public void removeRedirector(String prefix) {
    int type = prefixType(prefix);

    // the following statement is atomic:
    entriesMap_WriteLock.lock();
    try {
      ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
      if (entry != null) {
        // if no other handler exists, remove the entry transparently from the map
        if (entry.connector == null && entry.namingHandler == null) {
          _entries[type].remove(prefix);
        }
        else {
          entry.redirector = null;
        }
      }
    }
    finally {
      entriesMap_WriteLock.unlock();
    }
  }

  /**
   * A null prefix returns null without locking; an unknown prefix, or an entry holding only a
   * handler or redirector, also gives null.
   */
  public INavigationConnector getConnector(String prefix) {
    INavigationConnector connector = null;

    if (prefix != null) {
      int type = STANDARD;

      // the following statement is atomic:
      entriesMap_ReadLock.lock();
      try {
        ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
        if (entry != null) {
          connector = entry.connector;
        }
      }
      finally {
        entriesMap_ReadLock.unlock();
      }
    }

    return connector;
  }

  public INavigationConnectorNamingHandler getNamingHandler(String prefix) {
    INavigationConnectorNamingHandler namingHandler = null;

    if (prefix != null) {
      int type = STANDARD;

      // the following statement is atomic:
      entriesMap_ReadLock.lock();
      try {
        ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
        if (entry != null) {
          namingHandler = entry.namingHandler;
        }
      }
      finally {
        entriesMap_ReadLock.unlock();
      }
    }

    return namingHandler;
  }

  /**
   * Uses the same prefixType choice as addRedirector, so the lookup finds what was stored under
   * the identical prefix string.
   */
  public INavigationRedirector getRedirector(String prefix) {
    INavigationRedirector redirector = null;

    if (prefix != null) {
      int type = prefixType(prefix);

      // the following statement is atomic:
      entriesMap_ReadLock.lock();
      try {
        ConnectorEntry entry = (ConnectorEntry) _entries[type].get(prefix);
        if (entry != null) {
          redirector = entry.redirector;
        }
      }
      finally {
        entriesMap_ReadLock.unlock();
      }
    }

    return redirector;
  }

  /**
   * Builds a new map from prefix to non-null connector under the read lock, a snapshot that
   * callers can read after the lock is released.
   */
  private Map getConnectors(int type) {
    Map connectors = new HashMap();

    entriesMap_ReadLock.lock();
    try {
      Iterator it = _entries[type].entrySet().iterator();
      while (it.hasNext()) {
        Entry entry = (Entry) it.next();
        String prefix = (String) entry.getKey();
        INavigationConnector connector = ((ConnectorEntry) entry.getValue()).connector;
        if (connector != null) {
          connectors.put(prefix, connector);
        }
      }
    }
    finally {
      entriesMap_ReadLock.unlock();
    }

    return connectors;
  }

  /**
   * Same snapshot as getConnectors, keeping only entries with a non-null redirector.
   */
  private Map getRedirectors(int type) {
    Map redirectors = new HashMap();

    entriesMap_ReadLock.lock();
    try {
      Iterator it = _entries[type].entrySet().iterator();
      while (it.hasNext()) {
        Entry entry = (Entry) it.next();
        String prefix = (String) entry.getKey();
        INavigationRedirector redirector = ((ConnectorEntry) entry.getValue()).redirector;
        if (redirector != null) {
          redirectors.put(prefix, redirector);
        }
      }
    }
    finally {
      entriesMap_ReadLock.unlock();
    }

    return redirectors;
  }

  /**
   * Appends the keys of all three maps in slot order; a prefix stored in more than one map is
   * listed once per map.
   */
  public ArrayList getPrefixes() {
    ArrayList prefixes = new ArrayList();

    entriesMap_ReadLock.lock();
    try {
      for (int i=0; i<_entries.length; i++) {
        prefixes.addAll(_entries[i].keySet());
      }
    }
    finally {
      entriesMap_ReadLock.unlock();
    }

    return prefixes;
  }

  /**
   * Method getConnectors.
   * @return Map
   */
  public Map getConnectors() {
    return getConnectors(STANDARD);
  }

  /**
   * Method getDefaultBeforeRedirectors.
   * @return ArrayList
   */
  public ArrayList getDefaultBeforeRedirectors() {
    // Drops the prefixes and keeps only the redirectors, in HashMap iteration order.
    return new ArrayList(getRedirectors(DEFAULT_BEFORE).values());
  }

  /**
   * Method getDefaultAfterRedirectors.
   * @return ArrayList
   */
  public ArrayList getDefaultAfterRedirectors() {
    return new ArrayList(getRedirectors(DEFAULT_AFTER).values());
  }

  /**
   * Each add skips a null part, so connector, namingHandler or redirectors may be null; the adds
   * lock separately, so a reader may see the connector before its handler.
   */
  public void registerConnector(String prefix, AbstractNavigationConnector connector, INavigationConnectorNamingHandler namingHandler, Map redirectors) {

    addConnector(prefix, connector);
    addNamingHandler(prefix, namingHandler);
    addRedirectors(redirectors);
  }

  /**
   * Removes the three parts under the plain prefix, then the redirectors under the prefix with the
   * before and after markers appended, which prefixType routes to the two default maps.
   */
  public void unRegisterConnector(String prefix) {
    removeConnector(prefix);
    removeNamingHandler(prefix);
    removeRedirector(prefix);
    removeRedirector(prefix + ":com.sap.portal.navigation.DefaultBeforeAll");
    removeRedirector(prefix + ":com.sap.portal.navigation.DefaultAfterAll");
  }

  /**
   * Method findIsConnectorCachable.
   * @param prefix
   * @param connector
   * @return boolean
   */
  private boolean findIsConnectorCachable(String prefix, AbstractNavigationConnector connector) {
    // This one prefix is forced non-cachable whatever the connector reports.
    if ("CollaborationConnector".equals(prefix))
      return false;

    return connector.isCachable();
  }

  /**
   * Method isConnectorCachable.
   * @param prefix
   * @return boolean
   */
  public boolean isConnectorCachable(String prefix) {
    // Scans the maps in slot order and returns the flag of the first entry that still has a
    // connector; only the standard map ever holds connectors, so a prefix without one there yields
    // false.
    entriesMap_ReadLock.lock();
    try {
      for (int i=0; i<_entries.length; i++) {
        ConnectorEntry entry = (ConnectorEntry) _entries[i].get(prefix);
        if (entry != null && entry.connector != null) {
          return entry.isConnectorCachable;
        }
      }
    }
    finally {
      entriesMap_ReadLock.unlock();
    }

    return false;
  }

  /**
   * Counts prefixes that currently have a connector by building the full connector snapshot.
   */
  public int size() {
    return this.getConnectors().size();
  }

  /**
   * A prefix containing both markers ends up as DEFAULT_AFTER because that check runs last; null
   * or unmarked prefixes stay STANDARD.
   */
  private int prefixType(String prefix) {
    int type = STANDARD;

    if (prefix != null) {
      if (prefix.indexOf("com.sap.portal.navigation.DefaultBeforeAll") > -1) {
        type = DEFAULT_BEFORE;
      }
      if (prefix.indexOf("com.sap.portal.navigation.DefaultAfterAll") > -1) {
        type = DEFAULT_AFTER;
      }
    }

    return type;
  }

  /**
   * Prints the three maps in slot order inside brackets, each entry through
   * ConnectorEntry.toString.
   */
  public String toString() {
    String s = "[ ";

    entriesMap_ReadLock.lock();
    try {
      for (int i=0; i<_entries.length; i++) {
        s += _entries[i].toString() + " ";
      }
      s += "]";
    }
    finally {
      entriesMap_ReadLock.unlock();
    }

    return s;
  }

  /**
   * Mutable holder for the parts registered under one prefix; any of the three parts may be null.
   */
  protected class ConnectorEntry {
    public boolean isConnectorCachable;
    public INavigationConnector connector;
    public INavigationConnectorNamingHandler namingHandler;
    public INavigationRedirector redirector;
    public ConnectorEntry() {
      isConnectorCachable = false;
      connector = null;
      namingHandler = null;
      redirector = null;
    }
    public ConnectorEntry(boolean _isConnectorCachable, INavigationConnector _connector, INavigationConnectorNamingHandler _namingHandler, INavigationRedirector _redirector) {
      isConnectorCachable = _isConnectorCachable;
      connector = _connector;
      namingHandler = _namingHandler;
      redirector = _redirector;
    }
    /**
     * Used by the add methods; a null source gives an empty entry, which is how an add for a new
     * prefix starts.
     */
    public ConnectorEntry(ConnectorEntry other) {
      this();
      if (other != null) {
        this.isConnectorCachable = other.isConnectorCachable;
        this.connector = other.connector;
        this.namingHandler = other.namingHandler;
        this.redirector = other.redirector;
      }
    }
    /**
     * Yields [T or F;connector;naming handler;redirector;], writing null for a missing part.
     */
    public String toString() {
      String s = "[" +
                 (isConnectorCachable ? "T" : "F") + ";" +
                 (connector != null ? connector.toString() : "null") + ";" +
                 (namingHandler != null ? namingHandler.toString() : "null") + ";" +
                 (redirector != null ? redirector.toString() : "null") + ";" +
                 "]";
      return s;
    }
  }

}
