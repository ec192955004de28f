/*
 * One shared instance stays mostly empty until initialize runs. That call stores the pool factory,
 * the trace and the other collaborators, builds the caches, and readies every table on one
 * connection, which is committed or rolled back as a whole. Most other methods read these fields,
 * so calling them before initialize, or after shutdown for the object types and attribute factory,
 * meets null. An object is read by turning its id or name into a HierarchyObject row; createObject
 * then picks PlRelation or PlContext, and readAttributes fills the object from the header, value
 * and per-type tables. Subtree segments use the same tables with one query per table, and the
 * nodes are linked and named afterwards.
 */
package com.torberel.portal.pcd.pl;

import com.sap.portal.pcd.cr.IChangeRecordingProxy;
import com.torberel.portal.pcd.gl.WriteProtectException;
import com.torberel.portal.pcd.gl.WriteProtectInfo;
import com.torberel.portal.pcd.gl.admin.GlConfigAdmin;
import com.torberel.portal.pcd.gl.internal.IPcdTimeoutManager;
import com.torberel.portal.pcd.gl.internal.IPlTxManager;
import com.torberel.portal.pcd.gl.nzdm.IPcdRecordingApplication;
import com.torberel.portal.pcd.pl.attrpool.PlAttributeFactory;
import com.torberel.portal.pcd.pl.pooling.IPlPoolFactory;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.ParseException;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.directory.SearchControls;

/**
 * Central singleton of the persistence layer: it holds the tables, the connections, the
 * collaborators handed in by the PCD start, and reads the objects of the EP_* tables.
 */
public final class PlFactory {

  /**
   * Created when the class loads; the private constructor keeps it the only instance, and its
   * collaborator fields stay null until initialize fills them.
   */
  private static final PlFactory INSTANCE = new PlFactory();

  /** tolerance in ms within which the database time is taken from the local clock */
  private static final int LOCAL_TIME_SYNC_TOLERANCE = 60000;

  /**
   * Supplies connections, prepared statements and the database time, so every connection method
   * depends on initialize having set it.
   */
  private IPlPoolFactory poolFactory;

  private ITrace trace;

  private ILocation traceLocation;

  private ILocation traceLocationRead;

  /**
   * In this class only the traceDebugInfo methods write here, and only when level 4 is active for
   * this location.
   */
  private ILocation traceLocationWrite;

  private IEnqueueProxy enqueueProxy;

  private IPlTxManager plTxManager;

  private IPcdTimeoutManager timeoutManager;

  private IPcdRecordingApplication recordingApplication;

  private IChangeRecordingProxy crProxy;

  /**
   * Unlike the other helpers it is taken at construction, so it exists before initialize, which
   * may switch off its read-only check.
   */
  private final PlUtilities utilities = PlUtilities.getInstance();

  private PlAttributeFactory attributeFactory;

  private PlAttributeNameCache attributeNameCache;

  private ShortStringConverter shortStringConverter;

  private PlObjectTypes objectTypes;

  /**
   * The table objects are created with the instance, but each gets its connection-dependent setup
   * only from its initialize call in initialize.
   */
  private final HierarchyObjectsTable hierarchyObjectsTable = new HierarchyObjectsTable();

  private final AttributeHeadersTable attributeHeadersTable = new AttributeHeadersTable();

  private final AttributeValuesTable attributeValuesTable = new AttributeValuesTable();

  private final UnitAttributesTable unitAttributesTable = new UnitAttributesTable();

  private final AttributeNamesTable attributeNamesTable = new AttributeNamesTable();

  private final AttributeDefinitionsTable attributeDefinitionsTable = new AttributeDefinitionsTable();

  private final ObjectTypesTable objectTypesTable = new ObjectTypesTable();

  private final ShortStringTable shortStringTable = new ShortStringTable();

  private final VersionInfoTable versionInfoTable = new VersionInfoTable();

  private PlFactory() {
  }

  public static PlFactory getInstance() {
    return INSTANCE;
  }

  /**
   * Connects the persistence layer to the database: builds the SQL of all tables, seeds the
   * version info, writes the predefined object types where the table is empty or marked for
   * rewrite, and loads them.
   */
  public synchronized void initialize(IPlPoolFactory aPoolFactory, ITrace aTrace, IEnqueueProxy anEnqueueProxy, IPlTxManager aPlTxManager,
                                      IPcdTimeoutManager aTimeoutManager, boolean deactivateReadOnlyCheck,
                                      IPcdRecordingApplication aRecordingApplication, IChangeRecordingProxy aCrProxy) {
    // The collaborators are stored first because the caches and tables built below take the trace
    // and its location, and getNonJtaConnection needs the pool factory; a null aTrace fails at the
    // next line.
    poolFactory = aPoolFactory;
    trace = aTrace;
    traceLocation = trace.getLocation("Pl");
    traceLocationRead = trace.getLocation("Pl.Read");
    traceLocationWrite = trace.getLocation("Pl.Write");
    enqueueProxy = anEnqueueProxy;
    plTxManager = aPlTxManager;
    timeoutManager = aTimeoutManager;
    recordingApplication = aRecordingApplication;
    crProxy = aCrProxy;
    // This can only turn the check off; passing false leaves the utilities' current setting as it
    // is.
    if (deactivateReadOnlyCheck) {
      utilities.deactivateReadOnlyCheck();
    }
    attributeFactory = new PlAttributeFactory(trace, GlConfigAdmin.getInstance().getConfiguration());
    GlConfigAdmin.getInstance().register(attributeFactory);
    // The name cache is given this factory's attributeNamesTable, so it reads through the same
    // table object that is initialized below.
    attributeNameCache = new PlAttributeNameCache(trace, traceLocation, attributeNamesTable);
    shortStringConverter = new ShortStringConverter(trace, traceLocation);

    // One connection serves all the table setup, so the rewrite of the object types and the loads
    // land in one commit or are undone together.
    Connection conn = getNonJtaConnection();
    try {
      versionInfoTable.initialize(conn);
      hierarchyObjectsTable.initialize(trace, traceLocation, conn);
      attributeHeadersTable.initialize(conn);
      attributeValuesTable.initialize(conn);
      unitAttributesTable.initialize(conn);
      attributeNamesTable.initialize(conn);
      attributeDefinitionsTable.initialize(conn);
      shortStringTable.initialize(conn);
      // A result of zero or below rewrites the predefined types on this connection before any type
      // is loaded.
      if (objectTypesTable.initialize(conn) <= 0) {
        writePredefinedObjectTypes(conn);
      }
      // The types are loaded after the optional rewrite and on the same uncommitted connection, so
      // they include the rows just written.
      objectTypes = new PlObjectTypes();
      objectTypes.initialize(conn);
      conn.commit();
    } catch (SQLException e) {
      // The rollback also undoes a partial rewrite of the object types; the collaborator fields
      // set above stay set, and the SQLException leaves unchecked.
      utilities.rollbackConnection(conn);
      throw new PlRuntimeException("cannot initialize the persistence layer", e);
    } finally {
      // The connection is closed on success and on failure alike, after the commit or the
      // rollback.
      utilities.closeConnection(conn);
    }
  }

  /**
   * The standard type keeps its attributes in the attribute tables; the relation type keeps the
   * namespaces, hard ids and soft names of its source and target in EP_HORIZ_ATTRS1.
   */
  private void writePredefinedObjectTypes(Connection conn) throws SQLException {
    // Both tables are emptied first, definitions before types, so the two types below are saved
    // onto tables with no rows left from an earlier set.
    attributeDefinitionsTable.deleteAll(conn);
    objectTypesTable.deleteAll(conn);
    new PlObjectType(PlObjectTypes.TYPE_STANDARD_ID, PlObjectTypes.TYPE_STANDARD_NAME).save(conn);
    PlObjectType relation = new PlObjectType(PlObjectTypes.TYPE_RELATION_ID, PlObjectTypes.TYPE_RELATION_NAME);
    // The source and target soft names share this length; they are the only definitions here with
    // a length other than 0.
    int softLength = PlRelation.getShortSoftLinkMaxLength();
    // The numbers 1 to 6 order the six definitions: namespace, hard id and soft name of the
    // source, then the same three for the target. Only the two soft names set the last flag.
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_SRC_LINK_NAMESPACE_NAME, 1, com.torberel.portal.pcd.gl.PcdAttributeValueType.INTEGER, 0, true, false, false));
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_SRC_LINK_HARD_NAME, 2, com.torberel.portal.pcd.gl.PcdAttributeValueType.LONG, 0, true, false, false));
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_SRC_LINK_SOFT_NAME, 3, com.torberel.portal.pcd.gl.PcdAttributeValueType.STRING, softLength, true, false, true));
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_TARGET_LINK_NAMESPACE_NAME, 4, com.torberel.portal.pcd.gl.PcdAttributeValueType.INTEGER, 0, true, false, false));
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_TARGET_LINK_HARD_NAME, 5, com.torberel.portal.pcd.gl.PcdAttributeValueType.LONG, 0, true, false, false));
    relation.addAttrDef(new AttributeDefinition(PlRelation.ATTR_TARGET_LINK_SOFT_NAME, 6, com.torberel.portal.pcd.gl.PcdAttributeValueType.STRING, softLength, true, false, true));
    relation.save(conn);
  }

  /**
   * Only the attribute factory and the object types are dropped; tables, collaborators and the
   * pool factory stay. getObjectTypes and the object readers then see null until initialize runs
   * again.
   */
  public synchronized void shutdown() {
    attributeFactory = null;
    objectTypes = null;
  }

  // ------------------------------------------------------------------ collaborators and trace

  public ITrace getTrace() {
    return trace;
  }

  public ILocation getTraceLocation() {
    return traceLocation;
  }

  public ILocation getTraceLocationRead() {
    return traceLocationRead;
  }

  public ILocation getTraceLocationWrite() {
    return traceLocationWrite;
  }

  public IEnqueueProxy getEnqueueProxy() {
    return enqueueProxy;
  }

  public IPlTxManager getPlTxManager() {
    return plTxManager;
  }

  public IPcdTimeoutManager getTimeoutManager() {
    return timeoutManager;
  }

  public IPcdRecordingApplication getRecordingApplication() {
    return recordingApplication;
  }

  public IChangeRecordingProxy getCrProxy() {
    return crProxy;
  }

  public PlUtilities getUtilities() {
    return utilities;
  }

  public PlAttributeFactory getAttributeFactory() {
    return attributeFactory;
  }

  public PlAttributeNameCache getAttributeNameCache() {
    return attributeNameCache;
  }

  public IShortStringConverter getShortStringConverter() {
    return shortStringConverter;
  }

  public PlObjectTypes getObjectTypes() {
    return objectTypes;
  }

  public HierarchyObjectsTable getHierarchyObjectsTable() {
    return hierarchyObjectsTable;
  }

  public AttributeHeadersTable getAttributeHeadersTable() {
    return attributeHeadersTable;
  }

  public AttributeValuesTable getAttributeValuesTable() {
    return attributeValuesTable;
  }

  public UnitAttributesTable getUnitAttributesTable() {
    return unitAttributesTable;
  }

  public AttributeNamesTable getAttributeNamesTable() {
    return attributeNamesTable;
  }

  AttributeDefinitionsTable getAttributeDefinitionsTable() {
    return attributeDefinitionsTable;
  }

  ObjectTypesTable getObjectTypesTable() {
    return objectTypesTable;
  }

  ShortStringTable getShortStringTable() {
    return shortStringTable;
  }

  /**
   * EP_HORIZ_ATTRS1, the table of the relations' links.
   */
  public AttributesObjectsTable getHorizAttr1Table() {
    // This reads objectTypes, so it works only between initialize and shutdown.
    return objectTypes.getRelationObjectType().getAttributesObjectsTable();
  }

  // ------------------------------------------------------------------ connections and statements

  /**
   * With the application server the connection takes part in its JTA transaction.
   */
  public boolean isJ2eeEngineAvailable() {
    // This is false before initialize, while no transaction manager is set.
    return plTxManager != null && plTxManager.isJ2eeEngineAvailable();
  }

  public Connection getJtaConnection() {
    return getNonJtaConnection();
  }

  public Connection getNonJtaConnection() {
    try {
      // Each call takes a fresh connection from the pool factory; the caller owns it and must
      // close it, as the methods below do in their finally blocks.
      return poolFactory.getConnection();
    } catch (SQLException e) {
      throw new PlRuntimeException("cannot get a database connection", e);
    }
  }

  public PreparedStatement getStmt(Connection conn, String sql) throws SQLException {
    return poolFactory.getStmt(conn, sql);
  }

  public void setNullableString(PreparedStatement stmt, int pos, String value) throws SQLException {
    utilities.setNullableStringNonTracing(stmt, pos, value);
  }

  public boolean isConstraintViolation(SQLException e) {
    return utilities.isConstraintViolation(e);
  }

  public Integer getInteger(int value) {
    return utilities.getInteger(value);
  }

  /**
   * The current database time in ms, used as version id of stored values.
   */
  public long getTimestamp() {
    try {
      // The pool factory is given a tolerance of 60000 ms, one minute; a failure to read the time
      // leaves as an unchecked PlRuntimeException.
      return poolFactory.getUTCTimestamp(LOCAL_TIME_SYNC_TOLERANCE).getTime();
    } catch (SQLException e) {
      throw new PlRuntimeException("cannot read the database time", e);
    }
  }

  public void traceDebugInfo(byte[] id, String tableName, String operation) {
    // The level is checked first, so the hex form of the id is built only when level-4 tracing is
    // on.
    if (trace.levelIsActive(4, traceLocationWrite)) {
      trace.message(4, traceLocationWrite, tableName, " ", operation, " id=", PlBinaryId.byteArrayToString(id));
    }
  }

  public void traceDebugInfo(byte[] id, byte[] attrBinaryId, int deltaLinkType, String tableName, String operation) {
    if (trace.levelIsActive(4, traceLocationWrite)) {
      // This uses the same layout as the shorter overload, extended by the attribute id in hex and
      // the delta link type.
      trace.message(4, traceLocationWrite, tableName + " " + operation, " id=" + PlBinaryId.byteArrayToString(id), " attr=",
                    PlBinaryId.byteArrayToString(attrBinaryId), " deltaLinkType=", Integer.valueOf(deltaLinkType));
    }
  }

  public void traceDebugInfo(byte[] id, byte[] attrBinaryId, int deltaLinkType, String tableName, boolean isUpdate) {
    traceDebugInfo(id, attrBinaryId, deltaLinkType, tableName, isUpdate ? "update" : "insert");
  }

  // ------------------------------------------------------------------ names, locales, write protection

  /**
   * The short name is the Base64 SHA-1 digest of the name; with persist the pair is kept in
   * EP_SHORT_STRS, so that convertShortNameToName finds the name again.
   */
  public String convertNameToShortName(String name, boolean persist) {
    // With persist the converter does the work; without it the utilities only hash the name, and
    // their UnsupportedEncodingException becomes unchecked.
    if (persist) {
      return shortStringConverter.longToShort(name);
    }
    try {
      return utilities.convertNameToShortName(name);
    } catch (java.io.UnsupportedEncodingException e) {
      throw new PlRuntimeException(e);
    }
  }

  public String convertShortNameToName(String shortName) {
    return shortStringConverter.shortToLong(shortName);
  }

  public String getAttribteNameFromId(byte[] attrBinaryId) {
    // The cache hands back an Object; a miss yields null rather than an exception.
    Object name = attributeNameCache.get(attrBinaryId);
    return name == null ? null : name.toString();
  }

  public byte[] getAttribteIdFromName(String attrName) {
    return attributeNameCache.getBinaryIdWithStringAttrId(attrName, false);
  }

  public boolean isTechnicalAttributeId(String id) {
    return utilities.isTechnicalAttributeId(id);
  }

  public Locale getLocaleCached(String localeString) {
    return utilities.getLocaleCache().getLocaleFromPlLocaleString(localeString);
  }

  public Locale getDefaultLocale() {
    return utilities.getDefaultLocale();
  }

  public boolean originalTextsOnly() {
    return utilities.originalTextsOnly();
  }

  public WriteProtectInfo getWriteProtectInfo() {
    return utilities.getWriteProtectInfo();
  }

  public void assertWriteProtectNotActivated(PlObject object) {
    // The info is read afresh on each call, and the message names the object, so a trace shows
    // which write was refused.
    WriteProtectInfo info = utilities.getWriteProtectInfo();
    if (info.isWriteProtected()) {
      throw new WriteProtectException(info.getMessage() + " - object " + object.getNameForTrace());
    }
  }

  public IExpression getExpression(String filterString, Locale locale) throws ParseException {
    return utilities.getExpression(filterString, locale);
  }

  // ------------------------------------------------------------------ objects

  /**
   * Returns the root context of the namespace; its row is written on first use.
   */
  public PlContext getInitialContext(PlNamespace namespace) {
    // The namespace's binary id is also the root row's id. The root gets NO_PARENT as its parent,
    // an empty name, the standard type, and NO_UNIT as its segment root.
    byte[] areaId = namespace.getBinaryId().getBinaryValue();
    HierarchyObject rootHierarchy = new HierarchyObject(namespace.getIntId(), areaId, PlBinaryId.NO_PARENT.getBinaryValue(), new PcdName(),
                                                        objectTypes.getStandardObjectType(), (byte) 1, null, PlBinaryId.NO_UNIT.getBinaryValue(), 0);
    Connection conn = getNonJtaConnection();
    try {
      // Only a missing root row is inserted, and it is committed at once. An existing row is not
      // read back: the root is always built from rootHierarchy above, and only its attributes come
      // from the database.
      if (!hierarchyObjectsTable.exists(conn, areaId, "")) {
        hierarchyObjectsTable.insert(conn, rootHierarchy);
        conn.commit();
      }
      PlContext root = new PlContext(rootHierarchy);
      readAttributes(conn, root);
      // The name is locked after the attributes are read, so the empty root name cannot be changed
      // later.
      root.setNameReadOnly();
      return root;
    } catch (SQLException e) {
      utilities.rollbackConnection(conn);
      throw new PlRuntimeException("cannot read the root of namespace " + namespace.getName(), e);
    } finally {
      utilities.closeConnection(conn);
    }
  }

  /**
   * Reads the object with the given id, a child of the object named parentName.
   */
  public PlObject getObject(Connection conn, byte[] id, PcdName parentName) throws PlException, SQLException {
    // The caller supplies the parent name, so the row gets its full name without walking the
    // ancestors, unlike getObjectById.
    return getObject(conn, new HierarchyObject(conn, id, parentName));
  }

  /**
   * Reads the attributes of the object whose hierarchy row is given.
   */
  public PlObject getObject(Connection conn, HierarchyObject hierarchyObject) throws PlException, SQLException {
    // The object must exist with its type before readAttributes, which picks the per-type table
    // from that type.
    PlObject object = createObject(hierarchyObject);
    readAttributes(conn, object);
    return object;
  }

  /**
   * Reads the object with the given id; its name is read from its ancestors.
   */
  public PlObject getObjectById(Connection conn, byte[] id) throws PlException, SQLException {
    HierarchyObject hierarchyObject = new HierarchyObject(conn, id, null);
    // A direct child of a namespace root keeps the name from its own row. A deeper object gets its
    // parent's full name from getNameById, joined with its own atomic name.
    if (!PlBinaryId.isAreaId(hierarchyObject.getParentId())) {
      HierarchyObject parent = new HierarchyObject(conn, hierarchyObject.getParentId(), null);
      PcdName parentName = getNameById(conn, parent);
      hierarchyObject.setName(utilities.composePcdName(parentName, hierarchyObject.getAtomicName()));
    }
    return getObject(conn, hierarchyObject);
  }

  /**
   * Reads the object with the given full name in the given namespace.
   */
  public PlObject getObject(TransactionHandle transactionHandle, int namespace, Name name) throws PlException, SQLException {
    try {
      PcdName pcdName = new PcdName(name);
      // The id is the digest of the full name in the namespace, so the row is found without
      // walking the hierarchy; a name that cannot be parsed becomes a checked PlException.
      return getObject(transactionHandle.getConnection(), PlBinaryId.getDigest(pcdName, namespace), pcdName.getParentName());
    } catch (InvalidNameException e) {
      throw new PlException(e);
    }
  }

  /**
   * The recursion stops at the first ancestor whose parent is a namespace root and takes that
   * row's own name; each level then appends its atomic name. For c under b under a, a being a
   * child of a root, the calls go b and then a; a returns a, b yields a/b, and getObjectById joins
   * that with c.
   */
  private PcdName getNameById(Connection conn, HierarchyObject hierarchyObject) throws PlException, SQLException {
    if (PlBinaryId.isAreaId(hierarchyObject.getParentId())) {
      return hierarchyObject.getName();
    }
    PcdName parentName = getNameById(conn, new HierarchyObject(conn, hierarchyObject.getParentId(), null));
    return utilities.composePcdName(parentName, hierarchyObject.getAtomicName());
  }

  private PlObject createObject(HierarchyObject hierarchyObject) {
    // Only the relation type yields a PlRelation; any other type, the standard one or any further
    // one, becomes a PlContext.
    if (hierarchyObject.getObjectType().equals(objectTypes.getRelationObjectType())) {
      return new PlRelation(hierarchyObject);
    }
    return new PlContext(hierarchyObject);
  }

  /**
   * Attribute headers first, then the further values of multi-valued attributes, then the
   * columns of the object type's own table.
   */
  private void readAttributes(Connection conn, PlObject object) throws SQLException {
    // The header select takes the whole object, while the values select takes only the id and the
    // attribute array filled so far.
    attributeHeadersTable.selectById(conn, object);
    attributeValuesTable.selectById(conn, object.getId(), object.getAttributesArray());
    PlObjectType objectType = (PlObjectType) object.getObjectType();
    // The standard type has no table of its own. Any other type reads its columns into the REPLACE
    // attributes, and a PlException there becomes unchecked, because this method declares only
    // SQLException.
    if (objectType.getId() != PlObjectTypes.TYPE_STANDARD_ID) {
      try {
        objectType.getAttributesObjectsTable().selectById(conn, object.getId(), object.getAttributes(PlObject.DELTA_LINK_TYPE_REPLACE));
      } catch (PlException e) {
        throw new PlRuntimeException(e);
      }
    }
  }

  /**
   * Reads a whole subtree segment (a unit) with one query per table and returns its root, named
   * parentName/atomicName, with the other objects as its descendants.
   */
  public SubtreeNode getSubtreeSegment(TransactionHandle transactionHandle, byte[] subtreeRootId, PcdName parentName, String atomicName)
    throws PlException, SQLException {
    // All the queries use the transaction's connection, which this method neither commits nor
    // closes.
    Connection conn = transactionHandle.getConnection();
    // Nodes are keyed by PlBinaryId, which compares and hashes by byte content, so a fresh id
    // built from a parent id finds the same node.
    Map<PlBinaryId, SubtreeNode> nodesMap = new HashMap<PlBinaryId, SubtreeNode>();
    // selectSubtree puts every object of the segment into the map and returns the root, or null
    // when no segment has that root id.
    SubtreeNode root = hierarchyObjectsTable.selectSubtree(conn, subtreeRootId, nodesMap);
    if (root == null) {
      throw new PlException("no subtree segment with root " + PlBinaryId.byteArrayToString(subtreeRootId));
    }
    // Only the root is named now; the descendants are named at the end by nameChildren, once the
    // tree is linked.
    root.getObject().getHierarchyObject().setName(utilities.composePcdName(parentName, atomicName));
    // The root's original locale is read first and then copied to every node, the root included,
    // with false as the second argument.
    root.getObject().readOriginalLocaleAttrValue(transactionHandle);
    Locale originalLocale = root.getObject().getOriginalLocale();
    for (Iterator<SubtreeNode> it = nodesMap.values().iterator(); it.hasNext();) {
      SubtreeNode node = it.next();
      if (node != root) {
        // Each node other than the root finds its parent through the map; a node whose parent is
        // outside the segment stays unlinked and is never named by nameChildren.
        SubtreeNode parent = nodesMap.get(new PlBinaryId(node.getObject().getHierarchyObject().getParentId()));
        if (parent != null) {
          parent.addChild(node);
        }
      }
      node.getObject().setOriginalLocale(originalLocale, false);
    }
    // Each of these reads covers the whole segment in one query, and nodesMap routes the rows to
    // their nodes.
    attributeHeadersTable.selectSubtreeObjectsAttributeHeaders(conn, nodesMap, subtreeRootId);
    attributeValuesTable.selectSubtreeObjectsAttributeValues(conn, nodesMap, subtreeRootId);
    // Only the types other than the standard one that occur in the segment are queried, one
    // per-type table each.
    Set<Integer> typeIds = hierarchyObjectsTable.selectNonStandardObjectTypeIdsInSubtree(conn, subtreeRootId);
    for (Iterator<Integer> it = typeIds.iterator(); it.hasNext();) {
      objectTypes.getObjectType(it.next().intValue()).getAttributesObjectsTable().selectSubtreeObjectsAttributes(conn, nodesMap, subtreeRootId);
    }
    // Naming runs last and top-down, because each child's name is composed from its parent's full
    // name, which must already be set.
    nameChildren(root);
    return root;
  }

  private void nameChildren(SubtreeNode node) {
    // For a root named x with a child y, which has a child z, y is named from x and y, and then z
    // from that result and z.
    PcdName name = node.getObject().getName();
    for (Enumeration<SubtreeNode> children = node.getChildren(); children.hasMoreElements();) {
      SubtreeNode child = children.nextElement();
      HierarchyObject childHierarchy = child.getObject().getHierarchyObject();
      childHierarchy.setName(utilities.composePcdName(name, childHierarchy.getAtomicName()));
      nameChildren(child);
    }
  }

  /**
   * Runs a database search in the namespace, with the scope of the search controls.
   */
  public PlSearchResult[] searchObjects(SearchControls cons, PlNamespace namespace, IExpression dbExpression,
                                        IExpression fullyReducedCaseInSensitiveExpression) {
    // Without controls the search covers one level. The connection is closed in the finally block,
    // and any failure of the search passes through unchanged.
    int scope = cons == null ? SearchControls.ONELEVEL_SCOPE : cons.getSearchScope();
    Connection conn = getNonJtaConnection();
    try {
      return hierarchyObjectsTable.searchObjects(conn, scope, namespace, dbExpression, fullyReducedCaseInSensitiveExpression);
    } finally {
      utilities.closeConnection(conn);
    }
  }

  /**
   * The relations whose source is the object with the given name.
   */
  public List<PlObject> searchRelationSoftSourceLink(String name) {
    return searchRelationSoftLink(name, true);
  }

  /**
   * The relations whose target is the object with the given name.
   */
  public List<PlObject> searchRelationSoftTargetLink(String name) {
    return searchRelationSoftLink(name, false);
  }

  private List<PlObject> searchRelationSoftLink(String name, boolean source) {
    // Links are matched by the short name that is not persisted, so a search writes nothing to the
    // short string table.
    String shortName = convertNameToShortName(name, false);
    AttributesObjectsTable table = objectTypes.getRelationObjectType().getAttributesObjectsTable();
    List<PlObject> relations = new ArrayList<PlObject>();
    Connection conn = getNonJtaConnection();
    try {
      // Each id found is read in full, and getObjectById rebuilds its name from its ancestors.
      // Both checked exceptions leave as PlRuntimeException naming the searched name.
      List<PlBinaryId> ids = source ? table.findBySourceSoftLinks(conn, shortName) : table.findByTargetSoftLinks(conn, shortName);
      for (Iterator<PlBinaryId> it = ids.iterator(); it.hasNext();) {
        relations.add(getObjectById(conn, it.next().getBinaryValue()));
      }
      return relations;
    } catch (SQLException e) {
      throw new PlRuntimeException("cannot search relations linked to " + name, e);
    } catch (PlException e) {
      throw new PlRuntimeException("cannot search relations linked to " + name, e);
    } finally {
      utilities.closeConnection(conn);
    }
  }
}
