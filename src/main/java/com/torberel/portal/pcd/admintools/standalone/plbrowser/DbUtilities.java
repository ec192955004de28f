/*
 * Runs diagnostic queries and consistency checks against the persistence tables and turns each
 * result into an AnalysisData table made of a title, rows of strings and column headers. A single
 * instance is created once with createInstance around a TransactionHandle and then fetched with
 * getInstance. Most queries run on that handle's connection, while getNumEntries borrows a pooled
 * connection instead. Some checks delegate to PlDbConsistencyCheck with a checker object. The
 * relation link checks read the relation attribute table directly and, for soft links, resolve
 * names through a PlContext lookup. Four lazily built, unmodifiable maps cache the object, short
 * string, path and link data; the path index, getPath and getSingleObjectDataset all depend on the
 * object index and its ';'-joined record format.
 */
package com.torberel.portal.pcd.admintools.standalone.plbrowser;

import com.torberel.portal.pcd.admintools.AbstractAdminTool;
import com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData;
import com.torberel.portal.pcd.admintools.standalone.console.DataSetObject;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.pl.AttributeHeadersTable;
import com.torberel.portal.pcd.pl.AttributeValuesTable;
import com.torberel.portal.pcd.pl.HierarchyObjectsTable;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlException;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.PlObjectType;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.consistency.HeaderlessAttributeValues;
import com.torberel.portal.pcd.pl.consistency.NamelessAttributeNumbersFromHeaders;
import com.torberel.portal.pcd.pl.consistency.NamelessAttributeNumbersFromValues;
import com.torberel.portal.pcd.pl.consistency.ObjectlessAttributeheaders;
import com.torberel.portal.pcd.pl.consistency.ObjectlessRelationAttributes;
import com.torberel.portal.pcd.pl.consistency.ObjectlessUnitAttributes;
import com.torberel.portal.pcd.pl.consistency.ParentlessObjects;
import com.torberel.portal.pcd.pl.consistency.PlDbConsistencyCheck;
import com.torberel.portal.pcd.pl.pooling.PlPoolFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.CompositeName;
import javax.naming.InvalidNameException;

/**
 * Apart from the four cached maps it keeps no state between calls, and every do method builds a
 * fresh result.
 */
public class DbUtilities {

	/**
	 * Reads every lock entry without a filter; doFindLocks depends on this column order, reading
	 * columns 1, 7 and 8 as numbers and the rest as strings.
	 */
	private static final String SQL_SELECT_LOCKS = "SELECT APPL_ID, RESOURCE_ID, RESOURCE_SEARCH, RESOURCE_NAME, USER_ID, SESSION_ID, CREATION_TIME, UPDATE_TIME, DESCRIPTION from EP_LOCK_ENTRIES";	
	
	/**
	 * The single parameter is the parent ID as raw bytes; doFindChildrenRecursive reads the child
	 * ID from column 1 and its name from column 2.
	 */
	private static final String SQL_GETCHILDID = "SELECT ID, NAME FROM " + "EP_OBJECTS3" + " WHERE PARENT_ID = ?";
	
	/**
	 * Set once by createInstance and never cleared, so the instance lives for the rest of the
	 * program.
	 */
	private static DbUtilities INSTANCE = null;

	/**
	 * Built on first use by getObjectIndex; getPath, getPathIndex and getSingleObjectDataset all
	 * read records from it.
	 */
	private Map<PlBinaryId, String> objectIndex = null; // Map<PlBinaryId, String>: ID -> PARENT_ID; NAME; XFS_TYPE; SUBTREE_ROOT_ID; CLASS_TYPE

	/**
	 * Stays null until getShortStringIndex first completes.
	 */
	private Map<String, String> shortStringIndex = null; // Map[String, String]: SHORTSTR -> LONGSTR
	/**
	 * Derived from objectIndex by getPathIndex, so it reflects the object table as it was when the
	 * object index was built.
	 */
	private Map<String, PlBinaryId> pathIndex = null; // Map<String, PlBinaryId>: PATH -> ID
	/**
	 * Stays null until getLinkIndex first completes.
	 */
	private Map<PlBinaryId, String> linkIndex = null; // Map<PlBinaryId, String>: ID -> ATTR6

	/**
	 * Supplies the connection for most queries and is passed to PlContext.lookup in the soft link
	 * checks.
	 */
	private final TransactionHandle handle;

	/**
	 * Must run once before getInstance; a second call throws instead of replacing the instance, so
	 * the handle given first stays in use.
	 */
	public static DbUtilities createInstance(TransactionHandle handle) throws IllegalStateException {
		if(INSTANCE != null) throw new IllegalStateException("Db Utilities are already initialized");

		INSTANCE = new DbUtilities(handle);
		return INSTANCE;
	}

	/**
	 * Throws until createInstance has run, so startup code must create the instance before any
	 * caller asks for it.
	 */
	public static DbUtilities getInstance() throws IllegalStateException {
		if(INSTANCE == null) throw new IllegalStateException("DbUtilities not initialized");
		return INSTANCE;
	}

	/**
	 * Private so that instances come only through createInstance.
	 */
	private DbUtilities(TransactionHandle handle){
		this.handle = handle;
	}

	/**
	 * Produces one row per name in AbstractAdminTool.tableNames, in that order. A failing count is
	 * caught per table and shown as <Exception>, so one unreadable table does not stop the rest.
	 * Each count opens its own pooled connection through getNumEntries.
	 */
	public AnalysisData doDbStatistics(){
		List<List<String>> tabledata = new ArrayList<List<String>>();
		for(int i= 0; i < AbstractAdminTool.tableNames.length; i++) {
			List<String> row = new ArrayList<String>();
			row.add(AbstractAdminTool.tableNames[i]);
			try {
				row.add(Long.toString(getNumEntries(AbstractAdminTool.tableNames[i])));
			} catch (SQLException e) {
				row.add("<Exception>");
			}
			tabledata.add(row);
		}

		return new AnalysisData("Table statistics", tabledata, new String[] {"Table name", "Number of rows"});
	}

	/**
	 * Lists attribute rows whose ATTR_NAME_NUM has no entry in EP_ATTR_NAMES3, first from the
	 * header table and then from the value table, tagging each row with the table it came from.
	 */
	public AnalysisData doFindObjectsWithNamelessAttributes() throws SQLException {

		List<List<String>> rows = new ArrayList<List<String>>();
		PlFactory factory = PlFactory.getInstance();
		AttributeHeadersTable attrHeadersTab = factory.getAttributeHeadersTable();
		AttributeValuesTable attrValuesTab = factory.getAttributeValuesTable();

		String[] columns = new String[] {"Attribute ID", "Headers/Values", "Object ID", "Subtree Root ID"};

		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			// The innermost subquery collects the known name numbers, and the middle one keeps the
			// header name numbers outside that set. The result columns are ID, ATTR_NAME_NUM and
			// SUBTREE_ROOT_ID, read by position below.
			String query = " SELECT ID, ATTR_NAME_NUM, SUBTREE_ROOT_ID FROM "
					+ attrHeadersTab.getName()
					+ " WHERE ATTR_NAME_NUM IN "
					+ "( SELECT DISTINCT " + "ATTR_NAME_NUM"
					+ " FROM " + attrHeadersTab.getName()
					+ " WHERE ATTR_NAME_NUM NOT IN "
					+ "(SELECT ATTR_NAME_NUM"
					+ " FROM " + "EP_ATTR_NAMES3"
					+ " ) )";

			stmt = getConnection().prepareStatement(query);
			results = stmt.executeQuery();

			while (results.next()) {
				List<String> row = new ArrayList<String>();
				// Column 1 is the object ID and column 2 the attribute name number, but the row
				// puts the name number first to match the columns array.
				String objid = PlBinaryId.byteArrayToString(results.getBytes(1));
				String attrid = PlBinaryId.byteArrayToString(results.getBytes(2));
				String strid = PlBinaryId.byteArrayToString(results.getBytes(3));
				row.add(attrid);
				row.add("Headers");
				row.add(objid);
				row.add(strid);

				rows.add(row);
			}

			// The first statement is closed here because stmt and results are reused for the
			// second query; the finally block closes only whatever they refer to last.
			closeStatement(stmt, results);

			// The set of unknown name numbers still comes from the header table, so a value row is
			// listed only if its number is also among the unknown header numbers. DISTINCT
			// collapses repeated value rows that share the same ID, number and subtree root.
			query = " SELECT DISTINCT ID, ATTR_NAME_NUM, SUBTREE_ROOT_ID FROM "
					+ attrValuesTab.getName()
					+ " WHERE ATTR_NAME_NUM IN "
					+ "( SELECT DISTINCT " + "ATTR_NAME_NUM"
					+ " FROM " + attrHeadersTab.getName()
					+ " WHERE ATTR_NAME_NUM NOT IN "
					+ "(SELECT ATTR_NAME_NUM"
					+ " FROM " + "EP_ATTR_NAMES3"
					+ " ) )";

			stmt = getConnection().prepareStatement(query);
			results = stmt.executeQuery();

			while (results.next()) {
				List<String> row = new ArrayList<String>();
				String objid = PlBinaryId.byteArrayToString(results.getBytes(1));
				String attrid = PlBinaryId.byteArrayToString(results.getBytes(2));
				String strid = PlBinaryId.byteArrayToString(results.getBytes(3));
				row.add(attrid);
				row.add("Values");
				row.add(objid);
				row.add(strid);

				rows.add(row);
			}
		} finally {
			closeStatement(stmt, results);
		}

		return new AnalysisData("Name-less Attributes in Objects", rows, columns);
	}

	/**
	 * Returns every row of EP_LOCK_ENTRIES, with the two time columns shown as formatted dates.
	 */
	public AnalysisData doFindLocks() throws SQLException{
		List<List<String>> rows = new ArrayList<List<String>>();

		String[] columns = {"Application ID", "Resource ID", "Resource Search", "Resource Name", "User ID", "Session ID", "Creation time", "Update time", "Description"};
		PreparedStatement stmt = getConnection().prepareStatement(SQL_SELECT_LOCKS);

		ResultSet rs = stmt.executeQuery();

		// The no-argument SimpleDateFormat uses the default pattern and symbols of the default
		// locale.
		DateFormat format = new SimpleDateFormat();

		while (rs.next()) {
			List<String> row = new ArrayList<String>();

			row.add(new Long(rs.getLong(1)).toString());
			row.add(rs.getString(2));
			row.add(rs.getString(3));
			row.add(rs.getString(4));
			row.add(rs.getString(5));
			row.add(rs.getString(6));
			// Columns 7 and 8 are read as long values and treated as milliseconds since the epoch;
			// for example, 0 prints as the epoch instant in the local time zone.
			row.add(format.format(new Date(rs.getLong(7))));
			row.add(format.format(new Date(rs.getLong(8))));
			row.add(rs.getString(9));

			rows.add(row);
		}

		rs.close();
		stmt.close();

		return new AnalysisData("Locks", rows, columns);
	}

	/**
	 * Merges the results of two consistency checks into one table: the header-based results come
	 * first, then the value-based ones. Only the first two cells of each result row are kept, and
	 * a third cell records which check found it.
	 */
	public AnalysisData doFindNamelessAttributes() throws SQLException{

		NamelessAttributeNumbersFromHeaders headerCheck = new NamelessAttributeNumbersFromHeaders();
		List<List<String>> rows = new ArrayList<List<String>>();
		String[] columns = {"Object ID", "Attribute ID", "Headers/Values"};

		List<List<String>> headerRows = PlDbConsistencyCheck.getInconsistentObjects(headerCheck);
		for(Iterator<List<String>> it = headerRows.iterator(); it.hasNext();){
			List<String> resultRow = it.next();
			List<String> row = new ArrayList<String>();
			// Cells 0 and 1 go under Object ID and Attribute ID. A result row with fewer than two
			// cells would make get throw IndexOutOfBoundsException.
			row.add(resultRow.get(0));
			row.add(resultRow.get(1));
			row.add("Headers");
			rows.add(row);
		}
        
		NamelessAttributeNumbersFromValues valuesCheck = new NamelessAttributeNumbersFromValues();
		List<List<String>> valuesRows = PlDbConsistencyCheck.getInconsistentObjects(valuesCheck);
		for(Iterator<List<String>> it = valuesRows.iterator(); it.hasNext();){
			List<String> resultRow = it.next();
			List<String> row = new ArrayList<String>();
			row.add(resultRow.get(0));
			row.add(resultRow.get(1));
			row.add("Values");
			rows.add(row);
		}
		
		return new AnalysisData("Attribute-less Values", rows, columns);

	}

	/**
	 * Delegates entirely to the HeaderlessAttributeValues checker and reuses that checker's own
	 * column names for the table.
	 */
	public AnalysisData doFindAttributelessValues() throws SQLException {

		HeaderlessAttributeValues check = new HeaderlessAttributeValues();        
		List<List<String>> rows = PlDbConsistencyCheck.getInconsistentObjects(check);
		return new AnalysisData("Attribute-less Values", rows, check.getFirstTableColumnNames());

	}



	/**
	 * Same as the ID check with showAll set, so every object in the three areas is listed, whether
	 * it matches or not.
	 */
	public AnalysisData doGetUrlIdMapping() throws SQLException {
		return doFindIdUrlInconsistencies(true);
	}

	/**
	 * Walks the object tree below parentId using PARENT_ID links. Direct children are listed
	 * first, then each child's subtree in the order the children were read. For example, with A
	 * having children B and C and B having child D, calling this on A yields B, C, D. The starting
	 * object itself is not listed.
	 */
	public AnalysisData doFindChildrenRecursive(byte[] parentId) throws SQLException {
		List<List<String>> rows = new ArrayList<List<String>>();

		List<byte[]> childIdsToCheck = new ArrayList<byte[]>();

		PreparedStatement getChildStmt = getConnection().prepareStatement(SQL_GETCHILDID);
		String parentIdString = PlBinaryId.byteArrayToString(parentId);
		getChildStmt.setBytes(1, parentId);

		ResultSet rs = getChildStmt.executeQuery();

		while(rs.next()) {
			byte[] childId = rs.getBytes(1);
			childIdsToCheck.add(childId);
			List<String> row = new ArrayList<String>();
			row.add(PlBinaryId.byteArrayToString(childId));
			row.add(rs.getString(2));
			row.add(parentIdString);

			rows.add(row);
		}

		// Statement and result set are closed before recursing, so only one query is open at a
		// time however deep the tree is. The call stack still grows by one frame per tree level.
		rs.close();
		getChildStmt.close();

		for(Iterator<byte[]> it = childIdsToCheck.iterator(); it.hasNext();){
			byte[] childId = it.next();
			AnalysisData data = doFindChildrenRecursive(childId);
			// Only the rows of the nested result are kept; its title and columns are the same as
			// this call's and are dropped.
			rows.addAll(data.getData());
		}

		return new AnalysisData("Recursive Children", rows, new String[] {"Child ID", "Child Name", "Parent ID"});
	}

	/**
	 * Rebuilds each object's full name from PARENT_ID and NAME, digests it together with the area
	 * index and compares the digest to the stored ID. With showAll false, only objects whose
	 * stored ID differs are listed; with showAll true, matching objects appear with ok.
	 */
	public AnalysisData doFindIdUrlInconsistencies(boolean showAll) throws SQLException {

		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();

		List<List<String>> rows = new ArrayList<List<String>>();
		String[] colnames = new String[]{"Area", "ID", "Name", "Check result"};
		String[] areaNames = new String[]{"Data area", "User area", "Schema area"};
		PlFactory factory = PlFactory.getInstance();
		HierarchyObjectsTable objectsTab = factory.getHierarchyObjectsTable();

		String[] columns = new String[objectsTab.getNumberOfColumns()];
		for(int i = 1, numberOfColumns = objectsTab.getNumberOfColumns(); i <= numberOfColumns; i++) {
			columns[i - 1] = objectsTab.getColumnName(i);
		}

		PreparedStatement stmt = null;
		ResultSet results = null;

		try {
			String attrValuesColumnList = objectsTab.getColumnList();
			// One query serves all three areas. The loop index is bound as NAMESPACE_ID, so
			// areaNames and the namespace IDs must stay in the same order: 0 data, 1 user, 2
			// schema.
			String query = "SELECT " + attrValuesColumnList + " FROM " +objectsTab.getName()+ " where NAMESPACE_ID=?";

			// step through all areas
			for(int i = 0; i < 3; i++) {
				String area = areaNames[i];
				stmt = getConnection().prepareStatement(query);
				stmt.setInt(1, i);
				results = stmt.executeQuery();

				Map<String, String> idToParent = new HashMap<String, String>();
				Map<String, String> idToName = new HashMap<String, String>();

				while (results.next()) {
					// Columns are read by position from getColumnList: 1 is the object ID, 3 the
					// parent ID and 4 the name, so the check depends on that column order.
					String parentId = PlBinaryId.byteArrayToString(results.getBytes(3));
					String childId = PlBinaryId.byteArrayToString(results.getBytes(1));
					String name = results.getString(4);
					idToParent.put(childId, parentId);
					idToName.put(childId, name);
				}

				// Both variables are reset to null after closing so that the outer finally does
				// not close these objects a second time.
				closeStatement(stmt, results);
				stmt = null;
				results = null;

				// the area root objects are not checked
				byte[] tmpId = new byte[20];

				// The three area root IDs come from one 20-byte array that differs only in its
				// last byte. Each string is taken before the next change because the same array is
				// reused.
				String dataAreaRootId = PlBinaryId.byteArrayToString(tmpId);
				tmpId[19] = 1;
				String userAreaRootId = PlBinaryId.byteArrayToString(tmpId);
				tmpId[19] = 2;
				String schemaAreaRootId = PlBinaryId.byteArrayToString(tmpId);

				// Removing the roots from idToName excludes them from the check. They stay in
				// idToParent, where the walk below uses them as stopping points.
				idToName.remove(dataAreaRootId);
				idToName.remove(userAreaRootId);
				idToName.remove(schemaAreaRootId);

				Set<String> checkedIds = new HashSet<String>();

				// step through all IDs
				for(Iterator<String> it = idToName.keySet().iterator(); it.hasNext();){
					String id = it.next();
					if(!(checkedIds.contains(id))){
						try {
							// Starts from the object's own name, and parent names are inserted at
							// position 0 so the finished name reads from the top of the area down.
							// For example, an object named c under b under a, where a's parent is
							// an area root, ends as a, b, c.
							PcdName name = new PcdName(idToName.get(id));
							String parentId = idToParent.get(id);

							// The walk stops at an area root or at an ID with no parent entry.
							// Parents without a name entry are passed over without adding a
							// component.
							while(parentId != null && !parentId.equals(dataAreaRootId) && !parentId.equals(userAreaRootId) && !parentId.equals(schemaAreaRootId)) {
								String parentName = idToName.get(parentId);
								if (parentName != null) {
									name.add(0, parentName);
								}
								parentId = idToParent.get(parentId);
							}

							// The area index is passed along with the name, so the expected ID is
							// computed per area.
							String calculated = PlBinaryId.byteArrayToString(PlBinaryId.getDigest(name, i));

							// A row is added when listing everything or when the stored and
							// computed IDs differ; the fourth cell says which case applies.
							if (showAll || !calculated.equals(id)) {
								List<String> row = new ArrayList<String>(3);
								row.add(area);
								row.add(id);
								row.add(name.toString());

								if (!calculated.equals(id)) {
									row.add("Expected ID: " + calculated);
								} else {
									row.add("ok");
								}

								rows.add(row);
							}
							checkedIds.add(id);
						} catch (InvalidNameException e) {
							consoleLogger.severe("InvalidNameException", e);
						}
					} else {
						consoleLogger.writeln("Already checked: " + id);
					}
				}

				// The logged count covers only objects whose name parsed, not every object read
				// for the area.
				consoleLogger.writeln("Number of checked IDs (" + area + "): " + checkedIds.size());
			}



		} finally{
			closeStatement(stmt, results);
		}

		return new AnalysisData("ID consistency check", rows, colnames);

	}

	/**
	 * Finds relation rows whose source hard link ATTR2 names no row in EP_OBJECTS3. Under SQL NOT
	 * IN rules a null ATTR2 never qualifies, so rows without a source hard link are not reported
	 * here.
	 */
	public AnalysisData doFindInvalidSourceHardLinks() throws SQLException {
		List<List<String>> rows = new ArrayList<List<String>>();
		// Object type 1 with this name supplies the relation attribute table that every link check
		// in this class reads.
		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		PreparedStatement stmt = null;
		ResultSet targetLinksResults = null;

		try {
			// The subquery uses column 1 of the hierarchy table, the object ID, as the set of
			// existing objects.
			stmt = getConnection().prepareStatement("SELECT * FROM "+relTableName+" WHERE ATTR2 NOT IN (SELECT "+PlFactory.getInstance().getHierarchyObjectsTable().getColumnName(1)+" FROM "+"EP_OBJECTS3"+")");
			targetLinksResults = stmt.executeQuery();

			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};

			while(targetLinksResults.next()) {
				List<String> row = new ArrayList<String>();
				// ATTR1 to ATTR6 map in order to source namespace, source hard link, source soft
				// link, target namespace, target hard link and target soft link. Binary links that
				// are null become empty text.
				row.add(PlBinaryId.byteArrayToString(targetLinksResults.getBytes("ID")));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR1")));
				byte[] attr2Val = targetLinksResults.getBytes("ATTR2");
				row.add(attr2Val != null ? PlBinaryId.byteArrayToString(attr2Val) : "");
				row.add(targetLinksResults.getString("ATTR3"));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR4")));
				byte[] attr5Val = targetLinksResults.getBytes("ATTR5");
				row.add(attr5Val != null ? PlBinaryId.byteArrayToString(attr5Val) : "");
				row.add(targetLinksResults.getString("ATTR6"));
				rows.add(row);
			}

			// Returning inside try still runs finally, so the statement is closed on both normal
			// and failing exits.
			return new AnalysisData("Invalid Source Hard Links", rows, columns);
		} finally {
			closeStatement(stmt, targetLinksResults);
		}
	}

	/**
	 * Reads every relation row and, for rows with a source soft link, expands the short name to a
	 * full name and looks it up in the initial context of the source namespace. A lookup that
	 * throws PlException, or a name that CompositeName rejects, marks the row invalid. Rows
	 * without a source soft link are never reported.
	 */
	public AnalysisData doFindInvalidSourceSoftLinks() throws SQLException {
		List<List<String>> rows = new ArrayList<List<String>>();
		String title = "Invalid Source Soft Links";

		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		int inconsistencyCount = 0;
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet sourceSoftLinksResults = null;
		try {
			stmt = getConnection().prepareStatement("SELECT *  FROM "+relTableName);
			sourceSoftLinksResults = stmt.executeQuery();

			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};
			String sourceName = null;
			String targetName = null;
			while(sourceSoftLinksResults.next()) {
				byte[] objectId = sourceSoftLinksResults.getBytes("ID");
				int sourceNamespaceId = sourceSoftLinksResults.getInt("ATTR1");
				byte[] sourceHardLink = sourceSoftLinksResults.getBytes("ATTR2");
				String sourceSoftLink = sourceSoftLinksResults.getString("ATTR3");
				if (sourceSoftLink != null) {
					// A null expansion is replaced by the text <null>, and that text is what then
					// gets looked up and reported.
					sourceName = factory.convertShortNameToName(sourceSoftLink);
					if (sourceName == null) {
						sourceName = "<null>";
					}
				}
				int targetNamespaceId = sourceSoftLinksResults.getInt("ATTR4");
				byte[] targetHardLink = sourceSoftLinksResults.getBytes("ATTR5");
				String targetSoftLink = sourceSoftLinksResults.getString("ATTR6");
				if (targetSoftLink != null) {
					targetName = factory.convertShortNameToName(targetSoftLink);
					if (targetName == null) {
						targetName = "<null>";
					}
				}

				// The namespace context is obtained for every row, even when no lookup follows.
				PlNamespace namespace = PlNamespace.getNamespaceByIntId(sourceNamespaceId);
				PlContext ictx = factory.getInitialContext(namespace);

				boolean inconsistent = false;

				try {
					if (sourceSoftLink != null) {
						CompositeName compositeName = new CompositeName(sourceName);
						// Only whether lookup throws matters; the returned object is discarded.
						ictx.lookup(handle, compositeName);
					}
				} catch (PlException plEx) {
					inconsistent = true;
				} catch (InvalidNameException ine) {
					inconsistent = true;
				}

				if(inconsistent){
					List<String> row = new ArrayList<String>();
					row.add(PlBinaryId.byteArrayToString(objectId));
					row.add(String.valueOf(sourceNamespaceId));
					String sourceHardLinkStr = sourceHardLink != null ? PlBinaryId.byteArrayToString(sourceHardLink) : "";
					row.add(sourceHardLinkStr);
					// The soft link cells show the expanded names, not the raw short strings that
					// the hard link checks print from ATTR3 and ATTR6.
					row.add(sourceName);
					row.add(String.valueOf(targetNamespaceId));
					String targetHardLinkStr = targetHardLink != null ? PlBinaryId.byteArrayToString(targetHardLink) : "";
					row.add(targetHardLinkStr);
					row.add(targetName);
					rows.add(row);

					inconsistencyCount++;
				}
			}

			return new AnalysisData(title, rows, columns);

		} finally {
			closeStatement(stmt, sourceSoftLinksResults);

		}
	}

	/**
	 * Uses the same query shape as doFindInvalidSourceHardLinks, applied to the target hard link
	 * ATTR5, with the same output layout.
	 */
	public AnalysisData doFindInvalidTargetHardLinks() throws SQLException{
		List<List<String>> rows = new ArrayList<List<String>>();
		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		PreparedStatement stmt = null;
		ResultSet targetLinksResults = null;

		try {
			stmt = getConnection().prepareStatement("SELECT * FROM "+relTableName+" WHERE ATTR5 NOT IN (SELECT "+PlFactory.getInstance().getHierarchyObjectsTable().getColumnName(1)+" FROM "+"EP_OBJECTS3"+")");
			targetLinksResults = stmt.executeQuery();
			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};
			while(targetLinksResults.next()) {
				List<String> row = new ArrayList<String>();
				row.add(PlBinaryId.byteArrayToString(targetLinksResults.getBytes("ID")));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR1")));
				byte[] attr2Val = targetLinksResults.getBytes("ATTR2");
				row.add(attr2Val != null ? PlBinaryId.byteArrayToString(attr2Val) : "");
				row.add(targetLinksResults.getString("ATTR3"));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR4")));
				byte[] attr5Val = targetLinksResults.getBytes("ATTR5");
				row.add(attr5Val != null ? PlBinaryId.byteArrayToString(attr5Val) : "");
				row.add(targetLinksResults.getString("ATTR6"));
				rows.add(row);
			}

			return new AnalysisData("Invalid Target Hard Links", rows, columns);
		} finally {
			closeStatement(stmt, targetLinksResults);
		}
	}

	/**
	 * Mirrors doFindInvalidSourceSoftLinks for the target side: the expanded target name is looked
	 * up in the context of the target namespace.
	 */
	public AnalysisData doFindInvalidTargetSoftLinks() throws SQLException{
		List<List<String>> rows = new ArrayList<List<String>>();
		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		int inconsistencyCount = 0;
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet targetSoftLinksResults = null;
		try {
			stmt = getConnection().prepareStatement("SELECT *  FROM "+relTableName);
			targetSoftLinksResults = stmt.executeQuery();

			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};
			String sourceName = null;
			String targetName = null;
			while(targetSoftLinksResults.next()) {
				byte[] objectId = targetSoftLinksResults.getBytes("ID");
				int sourceNamespaceId = targetSoftLinksResults.getInt("ATTR1");
				byte[] sourceHardLink = targetSoftLinksResults.getBytes("ATTR2");
				String sourceSoftLink = targetSoftLinksResults.getString("ATTR3");
				if (sourceSoftLink != null) {
					sourceName = factory.convertShortNameToName(sourceSoftLink);
					if (sourceName == null) {
						sourceName = "<null>";
					}
				}
				int targetNamespaceId = targetSoftLinksResults.getInt("ATTR4");
				byte[] targetHardLink = targetSoftLinksResults.getBytes("ATTR5");
				String targetSoftLink = targetSoftLinksResults.getString("ATTR6");
				if (targetSoftLink != null) {
					targetName = factory.convertShortNameToName(targetSoftLink);
					if (targetName == null) {
						targetName = "<null>";
					}
				}


				// This check uses the target namespace from ATTR4, where the source check uses
				// ATTR1.
				PlNamespace namespace = PlNamespace.getNamespaceByIntId(targetNamespaceId);
				PlContext ictx = factory.getInitialContext(namespace);

				boolean inconsistent = false;
				try {
					if (targetSoftLink != null) {
						CompositeName compositeName = new CompositeName(targetName);
						ictx.lookup(handle, compositeName);
					}
				} catch (PlException plEx) {
					inconsistent = true;
				} catch (InvalidNameException ie) {
					inconsistent = true;
				}

				if(inconsistent){
					List<String> row = new ArrayList<String>();
					row = new ArrayList<String>();
					row.add(PlBinaryId.byteArrayToString(objectId));
					row.add(String.valueOf(sourceNamespaceId));
					String sourceHardLinkStr = sourceHardLink != null ? PlBinaryId.byteArrayToString(sourceHardLink) : "";
					row.add(sourceHardLinkStr);
					row.add(sourceName);
					row.add(String.valueOf(targetNamespaceId));
					String targetHardLinkStr = targetHardLink != null ? PlBinaryId.byteArrayToString(targetHardLink) : "";
					row.add(targetHardLinkStr);
					row.add(targetName);
					rows.add(row);

					inconsistencyCount++;
				}
			}
			return new AnalysisData("Invalid Target Soft Links", rows, columns);

		} finally {
			closeStatement(stmt, targetSoftLinksResults);
		}
	}

	/**
	 * Delegates to ObjectlessAttributeheaders; only the title is added here.
	 */
	public AnalysisData doFindObjectlessAttributes() throws SQLException {

		ObjectlessAttributeheaders checker = new ObjectlessAttributeheaders();
		List<List<String>> rows = PlDbConsistencyCheck.getInconsistentObjects(checker);
		return new AnalysisData("Object-less Attributes", rows, checker.getFirstTableColumnNames());
	}

	public AnalysisData doFindObjectlessRelationAttributes() throws SQLException {
		ObjectlessRelationAttributes checker = new ObjectlessRelationAttributes();
		List<List<String>> rows = PlDbConsistencyCheck.getInconsistentObjects(checker);
		return new AnalysisData("Object-less Relation Attributes", rows, checker.getFirstTableColumnNames());

	}

	public AnalysisData doFindObjectlessUnitAttributes() throws SQLException {
		ObjectlessUnitAttributes checker = new ObjectlessUnitAttributes();

		List<List<String>> rows = PlDbConsistencyCheck.getInconsistentObjects(checker);
		return new AnalysisData("Object-less Unit Attributes", rows, checker.getFirstTableColumnNames());
	}

	/**
	 * The checker instance supplies the column names, while a second new instance runs the query.
	 */
	public AnalysisData doFindParentlessObjects() throws SQLException {
		ParentlessObjects checker = new ParentlessObjects();
		List<List<String>> rows = PlDbConsistencyCheck.getInconsistentObjects(new ParentlessObjects());
		return new AnalysisData("Parent-less Objects", rows, checker.getFirstTableColumnNames());
	}

	/**
	 * Lists relation rows that have neither a source hard link nor a source soft link; a row with
	 * either one set is not listed.
	 */
	public AnalysisData doFindSourcelessLinks() throws SQLException{
		List<List<String>> rows = new ArrayList<List<String>>();
		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		PreparedStatement stmt = null;
		ResultSet sourceLinksResults = null;

		try {
			stmt = getConnection().prepareStatement("SELECT * FROM "+relTableName+" WHERE ATTR2 is null AND ATTR3 is null");
			sourceLinksResults = stmt.executeQuery();

			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};

			while(sourceLinksResults.next()) {
				List<String> row = new ArrayList<String>();
				row.add(PlBinaryId.byteArrayToString(sourceLinksResults.getBytes("ID")));
				row.add(String.valueOf(sourceLinksResults.getInt("ATTR1")));
				byte[] attr2Val = sourceLinksResults.getBytes("ATTR2");
				String attr2ValStr = attr2Val != null ? PlBinaryId.byteArrayToString(attr2Val) : "";
				row.add(attr2ValStr);
				row.add(sourceLinksResults.getString("ATTR3"));
				row.add(String.valueOf(sourceLinksResults.getInt("ATTR4")));
				byte[] attr5Val = sourceLinksResults.getBytes("ATTR5");
				String attr5ValStr = attr5Val != null ? PlBinaryId.byteArrayToString(attr5Val) : "";            
				row.add(attr5ValStr);
				row.add(sourceLinksResults.getString("ATTR6"));
				rows.add(row);
			}

			return new AnalysisData("Source-less Links", rows, columns);
		} finally {
			closeStatement(stmt, sourceLinksResults);
		}
	}

	/**
	 * Target-side counterpart of doFindSourcelessLinks: lists rows where both ATTR5 and ATTR6 are
	 * null.
	 */
	public AnalysisData doFindTargetlessLinks() throws SQLException{
		List<List<String>> rows = new ArrayList<List<String>>();
		PlObjectType relObjT = new PlObjectType(1, "SAP_PL_Relation");
		String relTableName = relObjT.getAttributesObjectsTable().getName();

		PreparedStatement stmt = null;
		ResultSet targetLinksResults = null;

		try {
			stmt = getConnection().prepareStatement("SELECT * FROM "+relTableName+" WHERE (ATTR5 is null AND ATTR6 is null)");
			targetLinksResults = stmt.executeQuery();

			String[] columns = {"Object ID", "Source Namespace", "Source Hard Link", "Source Soft Link", "Target Namespace", "Target Hard Link", "Target Soft Link"};

			while(targetLinksResults.next()) {
				List<String> row = new ArrayList<String>();
				row.add(PlBinaryId.byteArrayToString(targetLinksResults.getBytes("ID")));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR1")));
				byte[] attr2Val = targetLinksResults.getBytes("ATTR2");
				String attr2ValStr = attr2Val != null ? PlBinaryId.byteArrayToString(attr2Val) : "";
				row.add(attr2ValStr);
				row.add(targetLinksResults.getString("ATTR3"));
				row.add(String.valueOf(targetLinksResults.getInt("ATTR4")));                   
				byte[] attr5Val = targetLinksResults.getBytes("ATTR5");
				String attr5ValStr = attr5Val != null ? PlBinaryId.byteArrayToString(attr5Val) : "";
				row.add(attr5ValStr);
				row.add(targetLinksResults.getString("ATTR6"));
				rows.add(row);
			}

			return new AnalysisData("Target-less Links", rows, columns);
		} finally {
			closeStatement(stmt, targetLinksResults);
		}
	}

	/**
	 * Loads ID and ATTR6 of every EP_HORIZ_ATTRS1 row on the first call. Later calls return the
	 * same unmodifiable map without querying, so database changes made afterwards are not seen.
	 */
	public Map<PlBinaryId, String> getLinkIndex() throws SQLException{
		if(linkIndex == null){
			TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
			consoleLogger.writeln("Building Link index");
			Map<PlBinaryId, String> tmpMap = new Hashtable<PlBinaryId, String>();
			PreparedStatement stmt = getConnection().prepareStatement("SELECT ID, ATTR6 from EP_HORIZ_ATTRS1");
			ResultSet rs = stmt.executeQuery();

			int counter = 0;

			while(rs.next()){
				// Prints one progress dot per 1000 rows; for 2500 rows that is two dots.
				if (++counter == 1000) {
					consoleLogger.writeDot();
					counter = 0;
				}
				tmpMap.put(new PlBinaryId(rs.getBytes(1)), rs.getString(2));
			}

			// Close failures are swallowed because the map is already complete at this point.
			try {
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				;
			}
			// The map is published only after the whole table has been read, so a failing query
			// leaves linkIndex null and the next call tries again.
			linkIndex = Collections.unmodifiableMap(tmpMap);
		}
		return linkIndex;
	}

	/**
	 * On the first call, caches EP_SHORT_STRS as a map from SHORTSTR to LONGSTR.
	 */
	public Map<String, String> getShortStringIndex() throws SQLException {
		TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();

		if(shortStringIndex == null){
			Map<String, String> tmpMap = new Hashtable<String, String>();
			consoleLogger.writeln("Building short string index");
			tmpMap.clear();

			int counter = 0;
			PreparedStatement stmt = handle.getConnection().prepareStatement("select * from EP_SHORT_STRS");
			ResultSet rs = stmt.executeQuery();
			String shortstr = null; 
			String longstr = null; 

			while(rs.next()){
				if (++counter == 1000){
					consoleLogger.writeDot();
					counter = 0;
				}

				shortstr = rs.getString("SHORTSTR");
				longstr  = rs.getString("LONGSTR");
				// Hashtable throws NullPointerException on a null key or value, so incomplete rows
				// are skipped. A repeated SHORTSTR keeps the last row read.
				if(shortstr != null && longstr != null){
					tmpMap.put(shortstr, longstr);
				}
			}

			// The map is assigned before closing, so a close failure, which is ignored anyway,
			// cannot prevent caching.
			shortStringIndex = Collections.unmodifiableMap(tmpMap);            

			try {
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				;
			}
		}
		return shortStringIndex;
	}

	/**
	 * Decodes the object index record for one ID into a DataSetObject. Returns null for a null ID
	 * or for an ID absent from the index.
	 */
	public synchronized DataSetObject getSingleObjectDataset(PlBinaryId pObjectId) throws SQLException{
		if (pObjectId == null){
			return null;
		}

		String tempds = getObjectIndex().get(pObjectId);

		if(tempds == null){
			return null;
		}

		// Limit -1 keeps empty trailing fields, so an empty class type still yields a token.
		// Tokens from split are never null, so the chain below assigns them in order: parent,
		// name, XFS type, subtree root, then class type, with any further token overwriting class
		// type. For p;n;3;r;c that gives parent p, name n, type 3, root r and class c.
		String[] tok = tempds.split(";", -1);
		String name = null;
		String parent = null;
		String token = null;
		String xfstype = null;
		String classtype = null;
		String rootid = null;

		for(int i = 0; i < tok.length; i++){
			token = tok[i];

			if(parent == null){
				parent = token;
				continue;
			}

			if(name == null){
				name = token;
				continue;
			}

			if(xfstype == null){
				xfstype = token;
				continue;
			}

			if(rootid == null){
				rootid = token;
				continue;
			}

			classtype = token;
		}

		// xfstype comes from an int written by getObjectIndex, so parseInt reads it back as the
		// same number.
		return new DataSetObject(pObjectId, rootid, parent, name, Integer.parseInt(xfstype), classtype);
	}

	/**
	 * Closes the result set before its statement and turns a close failure into
	 * PlRuntimeException. Because callers invoke it from finally blocks, such an exception
	 * replaces any exception already propagating.
	 */
	private void closeStatement(Statement stmt, ResultSet rs){
		try {
			if(rs != null){
				rs.close();
			}
			if(stmt != null){
				stmt.close();
			}
		} catch (SQLException e) {
			throw new PlRuntimeException("unexpected SQLException when closing a statement", e);
		}
	}
	
	/**
	 * Builds the full name by walking PARENT_ID links in the object index from the object up to
	 * the entry whose parent is NO_PARENT. Names are prepended, so the result runs from the top to
	 * the object. The top entry is a namespace's root, whose NAME is empty: it adds no name.
	 */
	public PcdName getPath(PlBinaryId pObjectId) throws SQLException, InvalidNameException {
		
		PcdName result = new PcdName();
		PlBinaryId act_object_id = pObjectId;
		PlBinaryId act_parent_id = null;
		do {
			String actds = getObjectIndex().get(act_object_id);

			// An ID missing from the index, including a parent ID that has no row, ends the walk
			// with InvalidNameException instead of returning a partial path.
			if(actds == null) {
				TestLoggerConsole.getInstance().severe("An object was found where the path could not be determined; likely reason: database inconsistencies");
				throw new InvalidNameException("Could not resolve path");
			}

			String[] tok = actds.split(";", -1);
			// tok[0] holds the parent ID as text and is turned back into bytes, the inverse of the
			// byteArrayToString call used when the record was built.
			act_parent_id = new PlBinaryId(PlBinaryId.stringToByteArray(tok[0]));   
			String act_name = tok[1];
			if (act_name.length() > 0) result.add(0, act_name);
			act_object_id = act_parent_id;
		} while (!PlBinaryId.NO_PARENT.equals(act_parent_id));

		return result;
	}


	/**
	 * Maps each object's full path text to its ID. It is built once from the object index by
	 * calling getPath for every entry, so the build costs one index lookup per tree level for each
	 * object.
	 */
	public Map<String, PlBinaryId> getPathIndex() throws SQLException{

		if(pathIndex == null){
			TestLoggerConsole consoleLogger = TestLoggerConsole.getInstance();
			Map<String, PlBinaryId> tmpMap = new Hashtable<String, PlBinaryId>();

			consoleLogger.writeln("Building path index");

			int counter = 0;
			tmpMap.clear();

			Iterator<PlBinaryId> keys = getObjectIndex().keySet().iterator();
			while(keys.hasNext()){
				if (++counter == 1000) {
					consoleLogger.writeDot();
					counter = 0;
				}
				PlBinaryId id = keys.next();
				try {
					String path = getPath(id).toString();
					// Objects with an empty path, such as namespace roots, are left out. Two
					// objects with the same path text keep whichever was visited last.
					if(path!= null && path.length() > 0){
						tmpMap.put(path, id);
					}
				} catch (InvalidNameException e) {
					// Objects whose path cannot be resolved were already logged by getPath and are
					// simply left out of the index.
					;
				}
			}
			pathIndex = Collections.unmodifiableMap(tmpMap);
		}
		return pathIndex;
	}

	/**
	 * On the first call, reads six columns of every EP_OBJECTS3 row into one text record per ID,
	 * and reuses that cache afterwards.
	 */
	public Map<PlBinaryId, String> getObjectIndex() throws SQLException {
		if(objectIndex == null) {
			TestLoggerConsole logger = TestLoggerConsole.getInstance();
			int counter = 0;
			Map<PlBinaryId, String> tmpMap = new Hashtable<PlBinaryId, String>();

			logger.writeln("Building object index");

			PreparedStatement stmt = handle.getConnection().prepareStatement("SELECT ID, PARENT_ID, NAME, XFS_TYPE, SUBTREE_ROOT_ID, CLASS_TYPE from "+"EP_OBJECTS3");
			ResultSet rs = stmt.executeQuery();

			while(rs.next()){
				if (++counter == 1000){
					logger.writeDot();
					counter = 0;
				}
				byte[] 	id = rs.getBytes(1);
				// Parent and subtree root are stored as text from byteArrayToString; getPath turns
				// the parent back into bytes with stringToByteArray.
				String parent = PlBinaryId.byteArrayToString(rs.getBytes(2));
				String name = rs.getString(3);
				int xfstype = rs.getInt(4);
				String subtree = PlBinaryId.byteArrayToString(rs.getBytes(5));
				String classtype = rs.getString(6);

				// The field order here is what getPath and getSingleObjectDataset rely on when
				// splitting on ';', so changing it breaks both. String concatenation turns a null
				// name or class type into the text null, so the value handed to Hashtable is never
				// null.
				tmpMap.put(new PlBinaryId(id),parent+";"+name+";"+String.valueOf(xfstype)+";"+subtree+";"+classtype);

			}

			objectIndex = Collections.unmodifiableMap(tmpMap);

			try {
				rs.close();
				stmt.close();
			} catch (SQLException e) {
				;
			}
		}
		return objectIndex;
	}

	/**
	 * Asks the handle on every call; no connection is kept in this class.
	 */
	public Connection getConnection() { 
		return handle.getConnection();
	}

	/**
	 * Counts rows on a connection borrowed from PlPoolFactory rather than the transaction handle,
	 * and closes the statement and connection in finally blocks. tablename is inserted into the
	 * SQL text as given.
	 */
	public long getNumEntries(String tablename) throws SQLException {
		Connection conn = PlPoolFactory.getInstance().getConnection();
		try {
			PreparedStatement stmt = conn.prepareStatement("select count(*) from " + tablename);
			try {
				ResultSet result = stmt.executeQuery();
				// COUNT(*) without GROUP BY always returns exactly one row, so the result of
				// next() is not checked.
				result.next();
				long returnvalue = result.getLong(1);
				result.close();
				return returnvalue;
			} finally {
				stmt.close();
			}
		} finally {
			conn.close();
		}
	}

}
