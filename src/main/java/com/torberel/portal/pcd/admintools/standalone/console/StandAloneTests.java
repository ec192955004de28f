/*
 * Runs read-only diagnostic reports over the PCD. Every SQL statement here is a SELECT sent on the
 * JDBC connection taken from the transaction handle, and the naming-based reports walk contexts
 * through rootCtx or the Pl factory. Each public method is one report: it prints a progress line
 * to the console logger, writes a section framed by "---" lines to the main log and, for most
 * reports, writes semicolon-separated rows to a data file under the log folder. Errors are caught
 * and logged inside each report, and its finally block closes the section, so a caller can run the
 * reports in sequence. The only state shared between reports is the three row counts that count()
 * caches during getNumberOfDataInPcdTables; checkCollaborationRooms divides by them, so the table
 * count must run first.
 */
package com.torberel.portal.pcd.admintools.standalone.console;

import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.gl.IPcdContext;
import com.torberel.portal.pcd.gl.PcdSearchControls;
import com.torberel.portal.pcd.pl.PcdName;
import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlContext;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.PlNameClassPair;
import com.torberel.portal.pcd.pl.PlNamespace;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.io.InputStream;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.SearchResult;

public class StandAloneTests {
	/**
	 * Console logger for progress lines and for short error notices that point to the log file for
	 * details.
	 */
	final TestLoggerConsole cons;
	/**
	 * Main report file; exceptions are logged here with their stack, while bulk results go to
	 * separate data files.
	 */
	TestLoggerDataFile log = null;
	/**
	 * Root naming context; the role and unit reports look up and search the "portal_content"
	 * subtree relative to it.
	 */
	IPcdContext rootCtx = null;
	/**
	 * Helper that turns a binary object ID into its PCD path and supplies the short-string index
	 * used when resolving personalization targets.
	 */
	private final DbUtilities utilities;
	/**
	 * Taken from the transaction handle, so every query in this class runs on that handle's
	 * connection; no report opens a connection of its own.
	 */
	private final Connection myConnection;
	/**
	 * Passed into each list and lookup call on Pl contexts in the personalization report.
	 */
	final TransactionHandle txHandle;
	
	/**
	 * The three cached counts stay -1 until count() reads EP_OBJECTS3, EP_ATTR_HEADERS3 or
	 * EP_ATTR_VALUES3; a failing count leaves the earlier value in place.
	 */
	int cnt_ep_objects = -1;
	int cnt_ep_attr_headers = -1;
	int cnt_ep_attr_values = -1;
	
	/**
	 * The connection is read from the handle before anything else, so a null handle fails here
	 * rather than inside a later report.
	 */
	public StandAloneTests (TestLoggerConsole aConsoleLogger, TransactionHandle txHandle, TestLoggerDataFile aFileLogger, IPcdContext aRootContext) {
		this.myConnection = txHandle.getConnection();
		this.cons = aConsoleLogger;
		this.log = aFileLogger;
		this.rootCtx = aRootContext;
		this.txHandle = txHandle;
		utilities = DbUtilities.getInstance();
	}
	
	/**
	 * Logs the row count of each listed table through count(); the blank line only splits the
	 * tables into two groups in the report. Running this fills the cached counts used as
	 * denominators by checkCollaborationRooms.
	 */
	public void getNumberOfDataInPcdTables() {
		cons.writeln("- Determining size of the PCD tables");
		log.writeln("--- Number of entries in the PCD DB tables ---");
		log.writeln("");
		
		// Both the unsuffixed and the suffixed tables are counted, but only the suffixed names
		// feed the cached fields. A failure on one table is logged by count() and the next table
		// is still counted.
		count("EP_OBJECTS");
		count("EP_OBJECTS3");
		count("EP_ATTR_HEADERS");
		count("EP_ATTR_HEADERS3");
		count("EP_ATTR_VALUES");
		count("EP_ATTR_VALUES3");
		count("EP_ATTRS1");
		count("EP_SHORT_STRS");
		count("EP_ATTR_NAMES");
		
		log.writeln("");

		count("EP_ATTR_DEFS");
		count("EP_ID_COUNTERS");
		count("EP_LOCK_APPLS");
		count("EP_LOCK_ENTRIES");
		count("EP_OBJECT_TYPES");
		count("EP_PRT_CACHE");
		count("EP_VERSION_INFO");

		log.writeln("---");
		log.writeln("");
	}

	
	/**
	 * Reads the distinct class types of EP_OBJECTS3 and then runs one count query per type,
	 * writing one "type: count" line each to the log.
	 */
	public void getNumberofObjectsByClasstype() {
		cons.writeln("- Determining number of objects by class type");
		log.writeln("--- Number of entries in the PCD DB tables by class type ---");
		log.writeln("");
		
		Statement stmt1 = null;
		Statement stmt2 = null;
		
		try {
			stmt1 = myConnection.createStatement();
			// Ordering by CLASS_TYPE makes the log lines come out sorted; DISTINCT yields a NULL
			// class type as one row of its own.
			ResultSet rs1 = stmt1.executeQuery("select distinct CLASS_TYPE from EP_OBJECTS3 order by CLASS_TYPE");
			
			String actClassType = null;
			String query = null;
			ResultSet rs2 = null;
			int number = 0;
			
			while (rs1.next()) {
				actClassType = rs1.getString(1);
				// In SQL "CLASS_TYPE = ?" never matches a NULL column, so a type read as null, or
				// as the text null in any case, is counted with IS NULL instead and the parameter
				// is not bound.
				boolean isNullType = actClassType == null || actClassType.equalsIgnoreCase("null");
				query = "select count(*) from EP_OBJECTS3 where CLASS_TYPE=?";
				
				if (isNullType) {
					query = "select count(*) from EP_OBJECTS3 where CLASS_TYPE is NULL";
				}
				
				// A new prepared statement is created per type because the SQL text differs
				// between the NULL and the bound case; it is closed right after its result is
				// read.
				PreparedStatement countStmt = myConnection.prepareStatement(query);
				if (!isNullType) {
					countStmt.setString(1, actClassType);
				}
				// stmt2 keeps the latest per-type statement so the finally block can close it if
				// an exception leaves the loop early.
				stmt2 = countStmt;
				rs2 = countStmt.executeQuery();
				
				while (rs2.next()) {
					number = rs2.getInt(1);
					// The count query returns one row, so one line per type is written, for
					// example "null: 7" for objects without a class type.
					log.writeln(actClassType+": "+String.valueOf(number));
				}
				rs2.close();
				stmt2.close();
			}
		} catch (SQLException e) {
			log.severe("There was a SQLException when determining the number of objects by type", e);
			cons.writeln("     ERROR: An error occured during calculation of the number of objects by type. Please check log file for details");	
		}
		finally {
			// Errors from closing are swallowed so the section end markers below are still
			// written; closing a statement that is already closed is a no-op under JDBC.
			try {
				if (stmt2 != null)
					stmt2.close();
				if (stmt1 != null)
					stmt1.close();
			}
			catch (java.sql.SQLException s) {
			}
			log.writeln("---");
			log.writeln("");
		}
	}
	
	
	/**
	 * Runs five orphan checks, each a LEFT OUTER JOIN or NOT IN query. Matching rows are counted
	 * into an ERROR or OK line, and when rows exist they are dumped through dumpResultSet into a
	 * separate file. All five share one try block, so an SQLException in one check skips the
	 * checks after it.
	 */
	public void consistencyChecks() {
		cons.writeln("- Checking consistency of the PCD tables");
		log.writeln("--- PCD Consistency Checks ---");
		log.writeln("");

		
		PreparedStatement stmt;
		ResultSet rs = null;
		List<String> vResult;
		String id, name, classType;
		
		
		try {
			// first: search for objects which parent_id is invalid
			log.writeln("- Looking for objects without parent object -");
			// The self join finds children whose PARENT_ID has no row in EP_OBJECTS3; P.ID IS NULL
			// selects exactly the rows where the join found no parent.
			stmt = myConnection.prepareStatement("SELECT  C.ID, C.PARENT_ID, C.NAME, C.SUBTREE_ROOT_ID, C.CLASS_TYPE FROM EP_OBJECTS3 C LEFT OUTER JOIN EP_OBJECTS3 P ON C.PARENT_ID=P.ID WHERE P.ID IS NULL AND C.PARENT_ID<> ?");
			// Objects whose PARENT_ID equals the NO_PARENT marker are excluded, so root objects
			// that by design have no parent are not reported.
			stmt.setBytes(1, PlBinaryId.NO_PARENT.getBinaryValue());
			rs = stmt.executeQuery();
			// The list is built only to count the hits; its formatted entries are not written
			// anywhere.
			vResult = new ArrayList<String>();
			while (rs.next() == true) {
				id = PlBinaryId.byteArrayToString(rs.getBytes("ID"));
				name = rs.getString("NAME");
				classType = rs.getString("CLASS_TYPE");
				
				// add the entry to the list
				vResult.add("ID=" + id + " / NAME=" +name + " / CLASS_TYPE="+classType);
				
				name = null;
				id = null;
				classType = null;
			}
			if (vResult.size() > 0) {
				log.writeln("   ERROR ... found "+String.valueOf(vResult.size())+" objects which have not a parent object in the PCD.");
				// Each check writes to its own dump file under
				// PcdTestToolsOverviewMain.logFldName, named after the kind of orphan.
				TestLoggerDataFile tlobjectsnoheader = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/objects_no_parent.dump");
				// The same prepared statement is executed a second time to feed the dump, because
				// the first result set has already been read to its end.
				ResultSet rs2o = stmt.executeQuery();
				dumpResultSet(tlobjectsnoheader, rs2o);
			} else {
				log.writeln("   OK ... No objects without parent found.");
			}
			log.writeln("");
			stmt.close();


			
			// second: search for attributes without any object
			log.writeln("- Looking for attributes without an object -");
			// An attribute header is orphaned when no object carries its ID; only the ID column is
			// needed for the count.
			stmt = myConnection.prepareStatement("SELECT H.ID FROM EP_ATTR_HEADERS3 H LEFT OUTER JOIN EP_OBJECTS3 O ON H.ID=O.ID WHERE O.ID IS NULL");
			rs = stmt.executeQuery();
			vResult = new ArrayList<String>();
			while (rs.next() == true) {
				id = PlBinaryId.byteArrayToString(rs.getBytes("ID"));
								
				// add the entry to the list
				vResult.add("ID=" + id);
				
				name = null;
				id = null;
			}
			if (vResult.size() > 0) {
				log.writeln("   ERROR ... found "+String.valueOf(vResult.size())+" attributes without an object.");
				TestLoggerDataFile tlattsnoobject = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/attr_no_object.dump");
				// The dump query selects all columns of the join, so each row shows the header
				// columns next to the empty object columns.
				ResultSet rs2a = myConnection.createStatement().executeQuery("SELECT * FROM EP_ATTR_HEADERS3 H LEFT OUTER JOIN EP_OBJECTS3 O ON H.ID=O.ID WHERE O.ID IS NULL");
				dumpResultSet(tlattsnoobject, rs2a);
			} else {
				log.writeln("   OK ... No attributes without an object found.");
			}
			log.writeln("");
			stmt.close();


			
			// third: search for attribute values without an attribute header
			log.writeln("- Looking for attribute values without an attribute header -");
			// A value row matches its header only when ID, ATTR_NAME_NUM and DELTA_LINK_TYPE all
			// agree; a mismatch in any one of them counts the value as having no header.
			stmt = myConnection.prepareStatement("SELECT V.ID, V.ATTR_NAME_NUM, V.DELTA_LINK_TYPE FROM EP_ATTR_VALUES3 V LEFT OUTER JOIN EP_ATTR_HEADERS3 H ON H.ID=V.ID AND H.ATTR_NAME_NUM=V.ATTR_NAME_NUM AND H.DELTA_LINK_TYPE=V.DELTA_LINK_TYPE WHERE H.ID IS NULL");
			rs = stmt.executeQuery();
			vResult = new ArrayList<String>();
			while (rs.next() == true) {
				id = PlBinaryId.byteArrayToString(rs.getBytes("ID"));
				
				// add the entry to the list
				vResult.add("ID=" + id);
				
				name = null;
				id = null;
			}
			if (vResult.size() > 0) {
				log.writeln("   ERROR ... found "+String.valueOf(vResult.size())+" attribute values without an attribute header.");
				TestLoggerDataFile tlattrvalnoattrhdr = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/attrval_no_attrhdr.dump");
				ResultSet rs2b = myConnection.createStatement().executeQuery("SELECT * FROM EP_ATTR_VALUES3 V LEFT OUTER JOIN EP_ATTR_HEADERS3 H ON H.ID=V.ID AND H.ATTR_NAME_NUM=V.ATTR_NAME_NUM AND H.DELTA_LINK_TYPE=V.DELTA_LINK_TYPE WHERE H.ID IS NULL");
				dumpResultSet(tlattrvalnoattrhdr, rs2b);
			} else {
				log.writeln("   OK ... No attribute values without an attribute header found.");
			}
			log.writeln("");
			stmt.close();

			
			// fourth: search for relation entries (EP_HORIZ_ATTRS1) without an object
			log.writeln("- Looking for relation attributes without an object -");
			// Uses NOT IN against all object IDs; the count covers every relation row whose ID is
			// absent from EP_OBJECTS3.
			stmt = myConnection.prepareStatement("SELECT * FROM EP_HORIZ_ATTRS1 WHERE ID NOT IN (SELECT ID FROM EP_OBJECTS3)");
			rs = stmt.executeQuery();
			vResult = new ArrayList<String>();
			while (rs.next() == true) {
				id = PlBinaryId.byteArrayToString(rs.getBytes("ID"));

				
				// add the entry to the list
				vResult.add("ID=" + id);
				
				name = null;
				id = null;
			}
			if (vResult.size() > 0) {
				log.writeln("   ERROR ... found "+String.valueOf(vResult.size())+" relation attributes without an object.");
				TestLoggerDataFile relattsnoobject = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/relAtts_no_object.dump");
				ResultSet rs2c = myConnection.createStatement().executeQuery("SELECT * FROM EP_HORIZ_ATTRS1 WHERE ID NOT IN (SELECT ID FROM EP_OBJECTS3)");
				dumpResultSet(relattsnoobject, rs2c);
			} else {
				log.writeln("   OK ... No relation attributes without an object found.");
			}
			log.writeln("");
			stmt.close();


			
			// fifth: search for attribute numbers which have no representation in the EP_ATTR_NAMES3 table
			log.writeln("- Looking attribute numbers without an attribute name -");
			// Counts header rows rather than distinct numbers, so one missing name used by five
			// headers adds five to the count.
			stmt = myConnection.prepareStatement("SELECT ATTR_NAME_NUM FROM EP_ATTR_HEADERS3 WHERE ATTR_NAME_NUM NOT IN (SELECT ATTR_NAME_NUM FROM EP_ATTR_NAMES3)");
			rs = stmt.executeQuery();
			vResult = new ArrayList<String>();
			while (rs.next() == true) {
				// The attribute number is binary, so it is turned into a string the same way as
				// object IDs before being listed.
				id = PlBinaryId.byteArrayToString(rs.getBytes("ATTR_NAME_NUM"));
				
				// add the entry to the list
				vResult.add("ATTR_NAME_NUM=" + id);
				
				name = null;
				id = null;
			}
			if (vResult.size() > 0) {
				log.writeln("   ERROR ... found "+String.valueOf(vResult.size())+" attribuet numbers without an attribute name.");
				TestLoggerDataFile tlannoattrname = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/attrnum_no_attr_name.dump");
				ResultSet rs2 = myConnection.createStatement().executeQuery("SELECT * FROM EP_ATTR_HEADERS3 WHERE ATTR_NAME_NUM NOT IN (SELECT ATTR_NAME_NUM FROM EP_ATTR_NAMES3)");
				dumpResultSet(tlannoattrname, rs2);
			} else {
				log.writeln("   OK ... No attribute numbers without an attribute name found.");
			}
			log.writeln("");
			stmt.close();

						
		} catch (SQLException e) {
			log.severe("There was a problem during PCD Consistency Check", e);
			cons.writeln("     ERROR: An error occured during PCD consistency check. Please check log file for details");
		}
		finally {
			log.writeln("---");
			log.writeln("");
		}
	}
	
	
	/**
	 * Lists every unit, meaning an object that is its own subtree root, with its row counts in the
	 * object, header, value and relation tables, their sum and its LastChangedAt time, as CSV rows
	 * in unitSizes.log. The units are first collected into a map sorted by path, then each unit is
	 * counted with prepared statements re-bound per unit.
	 */
	public void getUnitSizes() {
		cons.writeln("- Get sizes of the units in the PCD");
		log.writeln("--- Get sizes of the units in the PCD ---");
		log.writeln("");
		
		TestLoggerDataFile tl1 = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/unitSizes.log");
		log.writeln("   Data will be written into "+tl1.getLoggerPath());
		tl1.printHeader("Units in the PCD and their size in database tables");
		tl1.writeln("");
		// Column header for the data file; every data line below must keep this column order.
		tl1.writeln("PATH;TYPE;ID;EP_OBJECTS;EP_ATTR_HEADERS;EP_ATTR_VALUES;EP_ATTRS1;SUM_OF_DATAROWS_FOR_UNIT;LAST_CHANGED (YYYYMMDD hh:mm:ss)");
				
		try {
			byte[] actId = null;
			String actPath = null;
			String actClasstype = null;
			
			// now get all subtree root ids for the PCD and sort them by their path (keep them in an treeMap)
			TreeMap<String, byte[]> treeMap = new TreeMap<String, byte[]>();
			// A unit root is a row whose ID equals its SUBTREE_ROOT_ID.
			ResultSet rs1 = myConnection.prepareStatement("select ID, CLASS_TYPE, NAMESPACE_ID from EP_OBJECTS3 where ID=SUBTREE_ROOT_ID").executeQuery();
			
			while (rs1.next() == true) {
				actId = rs1.getBytes("ID");
				actClasstype = rs1.getString("CLASS_TYPE");
				try {
					// A unit whose path cannot be resolved gets a null path and is left out of the
					// report.
					actPath = utilities.getPath(new PlBinaryId(actId)).toString();
				} catch (javax.naming.InvalidNameException e) {
					actPath = null;
				}
				if (actPath != null && actId != null) {
					// Keying by "path;classtype" sorts the rows by path and also supplies the
					// first two CSV columns; two units with the same key would leave only the last
					// one read.
					treeMap.put(actPath+";"+actClasstype,actId);	
				}
			}
			
			// now loop over the datasets
			Iterator<String> it = treeMap.keySet().iterator();
			String tmp = null;
			String numEpObjects = null;
			String numEpAttrHeaders = null;
			String numEpAttrValues = null;
			String numEpAttrs1 = null;
			long lastChangedLong = 0L;
			String lastChangedString = null;
			
			// SimpleDateFormat is not thread-safe, so a local instance is used for this report.
			DateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss"); // store the final time stamp in this format 
			
			// The five statements are prepared once and only their parameter is rebound per unit.
			PreparedStatement countObjects = myConnection.prepareStatement("select count(*) from EP_OBJECTS3 where SUBTREE_ROOT_ID=?");
			PreparedStatement countHeaders = myConnection.prepareStatement("select count(*) from EP_ATTR_HEADERS3 where SUBTREE_ROOT_ID=?");
			PreparedStatement countValues = myConnection.prepareStatement("select count(*) from EP_ATTR_VALUES3 where SUBTREE_ROOT_ID=?");
			// Unlike the three counts above, relation rows are matched by ID against the unit
			// root's ID, not by SUBTREE_ROOT_ID.
			PreparedStatement countHorizAttrs = myConnection.prepareStatement("select count(*) from EP_HORIZ_ATTRS1 where ID=?");
			// Reads the INT_VALUE of the root object's header whose attribute name is
			// LastChangedAt and whose ATTR_VAL_TYPE is 8.
			PreparedStatement getLastChanged = myConnection.prepareStatement("select INT_VALUE from EP_ATTR_HEADERS3 where ID = ? and ATTR_VAL_TYPE=8 AND ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME='com.sap.portal.pcd.gl.LastChangedAt')");
			
			while (it.hasNext() == true) {
				tmp = it.next();
				
				actId = treeMap.get(tmp);
				
				int totalRows = -1;
				
				// The map only receives entries with a non-null ID, so this branch only logs a
				// warning and moves on.
				if (actId == null) {
					log.warning("StandAloneTests.getUnitSizes(): An ID had value null. Continue with next dataset");
					continue;
				}
				
				countObjects.setBytes(1, actId);
				ResultSet rs2 = countObjects.executeQuery();
				// count(*) returns exactly one row, so each count variable is overwritten for
				// every unit.
				while (rs2.next()==true) {
					numEpObjects = String.valueOf(rs2.getInt(1));
				}
				rs2.close();
				
				countHeaders.setBytes(1, actId);
				rs2 = countHeaders.executeQuery();
				while (rs2.next()==true) {
					numEpAttrHeaders = String.valueOf(rs2.getInt(1));
				}
				rs2.close();
				
				countValues.setBytes(1, actId);
				rs2 = countValues.executeQuery();
				while (rs2.next()==true) {
					numEpAttrValues = String.valueOf(rs2.getInt(1));
				}
				rs2.close();
				
				countHorizAttrs.setBytes(1, actId);
				rs2 = countHorizAttrs.executeQuery();
				while (rs2.next()==true) {
					numEpAttrs1 = String.valueOf(rs2.getInt(1));
				}
				rs2.close();
						
				getLastChanged.setBytes(1, actId);
				rs2 = getLastChanged.executeQuery();
				// Reset for each unit so a unit without a LastChangedAt header gets an empty
				// column rather than the previous unit's date; if several rows match, the last one
				// read wins.
				lastChangedString = "";		
			    while (rs2.next() == true) {
				    lastChangedLong = rs2.getLong("INT_VALUE");
				    // Date(long) takes the value as milliseconds since the epoch, and the text is
				    // formatted in the JVM's default time zone.
				    lastChangedString = formatter.format(new Date(lastChangedLong));
				} 
				rs2.close();		  
				
				// For example 3 objects, 10 headers, 25 values and 0 relation rows give a
				// SUM_OF_DATAROWS_FOR_UNIT of 38.
				totalRows = Integer.parseInt(numEpObjects)+Integer.parseInt(numEpAttrHeaders)+Integer.parseInt(numEpAttrValues)+Integer.parseInt(numEpAttrs1);
				tl1.writeln(tmp +";"+PlBinaryId.byteArrayToString(actId)+";"+numEpObjects+";"+numEpAttrHeaders+";"+numEpAttrValues+";"+numEpAttrs1+";"+String.valueOf(totalRows)+";"+lastChangedString);
			}
		
			
		} catch (SQLException e) {
			log.severe("There was a problem during calculation of the unit sizes", e);
			cons.writeln("     ERROR: An error occured during calculation of the size of the units. Please check log file for details");
		}
		finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}
	
	
	/**
	 * Writes the path and child count of each object with more than minimumChildren direct
	 * children to contextsWithManyChildren.log. All object IDs are read first, then one count
	 * query per object is run, so the run time grows with the number of objects.
	 */
	public void getContextWithManyChildren(int minimumChildren) {
		int minChildren = minimumChildren;
		cons.writeln("- Get contexts with more than "+minChildren+" direct children");
		log.writeln("--- Get contexts with more than "+minChildren+" direct children ---");
		log.writeln("");
		
		TestLoggerDataFile tl1 = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/contextsWithManyChildren.log");
		tl1.printHeader("Contexts with many children (minimum "+minimumChildren+" children)");
		log.writeln("   Data will be written into "+tl1.getLoggerPath());
		
		try {
			// The IDs are loaded into memory and their result set closed before counting, so only
			// one result set is open at a time.
			PreparedStatement stmt1 = myConnection.prepareStatement("select ID from EP_OBJECTS3");
			ResultSet rs1 = stmt1.executeQuery();
			
			byte[] actId = null;
			
			// create a vector with all objects ids in the PCD
			List<byte[]> v = new Vector<byte[]>();
			
			while (rs1.next() == true) {
				actId = rs1.getBytes("ID");
				v.add(actId);
			}
			rs1.close();
			
			tl1.writeln("PATH;NUMBER OF CHILDREN");
			
			Iterator<byte[]> it = v.iterator();
			
			// One prepared statement is reused for all objects with the ID rebound each time.
			PreparedStatement stmt2 = myConnection.prepareStatement("select count(*) from EP_OBJECTS3 where PARENT_ID = ?");
			while (it.hasNext()) {
				actId = it.next();
				
				stmt2.setBytes(1, actId);
				ResultSet rs2 = stmt2.executeQuery();
				while (rs2.next() == true) {
					int size = rs2.getInt(1);
					// The comparison is strict: with a minimum of 100, an object with 100 children
					// is left out and one with 101 is listed.
					if (size > minChildren) {
						String path = null;
						try {
							path = utilities.getPath(new PlBinaryId(actId)).toString();
						} catch (InvalidNameException e) {
							// An object whose path cannot be resolved is still listed, under the
							// marker <Unknown>.
							path = "<Unknown>";
						}
						tl1.writeln(path+";"+size);						
					}
				}				
				rs2.close();
			}
			
		} catch (SQLException e) {
			// The error goes to both the data file and the main log, so the data file shows why
			// its list stops early.
			tl1.severe("There was an error during checking the contexts in the PCD:", e);
			log.severe("There was an error during checking the contexts in the PCD", e);
		}
		finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}
	
	
	/**
	 * Finds all role objects under portal_content by their object class and, for each role, counts
	 * the objects inside it per class name. Per-role details go to roleComplexity.log, and a
	 * sorted list of role sizes is written to the main log in the finally block.
	 */
	public void getRoleComplexity() {
		cons.writeln("- Calculate the complexity of the roles ");
		log.writeln("--- Calculate Role Complexity ---");
		log.writeln("");
		
		TestLoggerDataFile tl2 = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/roleComplexity.log");
		tl2.printHeader("Role Complexity Analysis");
		log.writeln("   Data will be written into "+tl2.getLoggerPath());
		
		Map<String, String> roleOverview = new TreeMap<String, String>();	
				
		try {
			String searchString = "(com.sap.portal.pcd.gl.ObjectClass=com.torberel.portal.role)";
			PcdSearchControls searchControls = new PcdSearchControls();
			searchControls.setSearchScope(3);
			// An empty returning-attributes array plus setReturningObjFlag(false) makes the search
			// hand back names only, without attribute values or bound objects.
			searchControls.setReturningAttributes(new String[0]);
			searchControls.setReturningObjFlag(false);

			cons.writeln("   Looking up pcd:portal_content");
			// Each role is later looked up on this context by its name relative to portal_content.
			IPcdContext portalContentCtx = (IPcdContext) rootCtx.lookup("portal_content");
			
			NamingEnumeration<SearchResult> result = rootCtx.search("portal_content", searchString, searchControls);
                        
			// Collecting the names into a HashSet drops duplicate search hits; the set's order is
			// unspecified, so roles are processed in no fixed order.
			Set<String> roles = new HashSet<String>();
			
			while (result.hasMore()) {
				SearchResult role = result.nextElement();
				// setRelative(true) marks the name as relative to the search base, which is how it
				// is then used in the lookup on portalContentCtx.
				role.setRelative(true);
				String url = role.getName();
				roles.add(url);
			}
			
			Iterator<String> it = roles.iterator();
			String role;
			
			cons.writeln("   Start looping over found roles");
			
			while (it.hasNext()) {
				// The per-role try makes a failing lookup, cast or search skip only that role; the
				// loop goes on with the next one.
				try {
					// A TreeMap per role keeps the class-name lines sorted in the data file.
					Map<String, String> internalObjectsByType = new TreeMap<String, String>();
					role = it.next();
					cons.writeln("     Processing role portal_content/"+role);
					
					IPcdContext theRoleObject = (IPcdContext)portalContentCtx.lookup(role);
					String searchStringRoleInternal = "";
					PcdSearchControls searchControlsRoleInternal = new PcdSearchControls();
					searchControlsRoleInternal.setSearchScope(6);
					// The empty filter string is passed to the role's own search, searched from
					// the role context itself.
					NamingEnumeration<SearchResult> roleInternalObjects = theRoleObject.search("", searchStringRoleInternal, searchControlsRoleInternal);
					int counter = 0;
					while (roleInternalObjects.hasMore() == true) {
						counter++;
						SearchResult internalObject = roleInternalObjects.next();
						String theClassType = internalObject.getClassName();
						
						// Counts are held as strings and re-parsed on each hit: an entry of "2" is
						// parsed to 2, raised to 3 and stored back as "3".
						if (internalObjectsByType.containsKey(theClassType)) {						
							int number = Integer.parseInt(internalObjectsByType.get(theClassType));
							number++;
							internalObjectsByType.put(theClassType, String.valueOf(number));
						} else {
							internalObjectsByType.put(theClassType, "1");
						}
					}
					tl2.writeln("Role: portal_content/"+role);
					tl2.writeln("");
					tl2.writeln("Role contains "+String.valueOf(counter)+" objects");
					tl2.writeln("");
					
					Iterator<String> it2 = internalObjectsByType.keySet().iterator();
					String theClassType = null;
					while (it2.hasNext()) {
						theClassType = it2.next();
						String theNumber = String.valueOf(internalObjectsByType.get(theClassType));
						tl2.writeln(theClassType+":"+theNumber);
					}
					tl2.writeln("--------------------------------------------------------------------------------");
					tl2.writeln("");
					
					// Only roles that finished without an exception enter the overview, keyed by
					// full path so the TreeMap sorts the summary.
					roleOverview.put("portal_content/"+role, String.valueOf(counter));
				} catch (Exception e) {
					log.severe("There was an error while calculating the complexity of role ", e);
					cons.writeln("     ERROR: An error occured during calculation of the complexity of role. Please check log file for details");	
				}
			}
		} catch (NamingException ne) {
			log.severe("There was an error while calculating the complexity of the roles", ne);
			cons.writeln("     ERROR: An error occured during calculation of the complexity of the roles. Please check log file for details");	
		}
		finally {
			// Printing the overview in finally means the sizes gathered so far still appear if the
			// outer search fails part way.
			if (roleOverview.size() > 0) {
				log.writeln("");
				log.writeln("Overview Role Sizes");
				log.writeln("");
				Iterator<String> it = roleOverview.keySet().iterator();
				while (it.hasNext()) {
					String rolePath = it.next();
					String size = roleOverview.get(rolePath);
					log.writeln("     "+rolePath+" - "+size+" objects");
				}
				log.writeln("");
				log.writeln("For details please refer to data file.");								
			}
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}
	
	/**
	 * Searches everything under portal_content with an empty filter and, for each hit, looks up
	 * its context and counts the objects inside it per class name, writing one block per unit to
	 * unitComplexity.log. Unlike the role report, results are processed as they arrive, without
	 * removing duplicates, and no summary is written to the main log.
	 */
	public void getUnitComplexity() {
		cons.writeln("- Calculate the complexity of the units ");
		log.writeln("--- Calculate Unit Complexity ---");
		log.writeln("");
		
		TestLoggerDataFile tl2 = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/unitComplexity.log");
		tl2.printHeader("Unit Complexity Analysis");
		log.writeln("   Data will be written into "+tl2.getLoggerPath());
		
		try {
			// The empty filter string is passed to the search, which here yields the hits that are
			// treated as units.
			String searchString = "";
			PcdSearchControls searchControls = new PcdSearchControls();
			searchControls.setSearchScope(3);

			cons.writeln("   Looking up pcd:portal_content");
			IPcdContext portalContentCtx = (IPcdContext) rootCtx.lookup("portal_content");
			
			cons.writeln("   Searching for units");
			NamingEnumeration<SearchResult> result = rootCtx.search("portal_content", searchString, searchControls);
			cons.writeln("   Search finished");
            
			NamingEnumeration<SearchResult> unitInternalObjects = null;
			
			cons.writeln("   Start looping over found units");
			
			// Each hit is handled inside its own try, so one failing unit is logged and the loop
			// continues with the next hit.
			while (result.hasMore()) {
				try {
					Map<String, String> internalObjectsByType = new TreeMap<String, String>();
					SearchResult unit = result.nextElement();
					unit.setRelative(true);
					String url = unit.getName();
					// The search result's class name is written as the unit type in the data file.
					String unitType = unit.getClassName();
					cons.writeln("     Processing unit portal_content/"+url);
					
					// The relative name from the search is resolved against portal_content, the
					// same base the search started from.
					IPcdContext theUnitObject = (IPcdContext)portalContentCtx.lookup(url);
					String searchStringRoleInternal = "";
					PcdSearchControls searchControlsUnitInternal = new PcdSearchControls();
					searchControlsUnitInternal.setSearchScope(6);
					
					cons.writeln("       Start searching for unit internal objects");
					unitInternalObjects = theUnitObject.search("", searchStringRoleInternal, searchControlsUnitInternal);
					cons.writeln("       Search finished");
					
					int counter = 0;
					while (unitInternalObjects.hasMore() == true) {
						counter++;
						SearchResult internalObject = unitInternalObjects.next();
						String theClassType = internalObject.getClassName();
						
						// Same string-held counting as the role report: an existing count is
						// parsed, incremented and stored back as text.
						if (internalObjectsByType.containsKey(theClassType)) {						
							int number = Integer.parseInt(internalObjectsByType.get(theClassType));
							number++;
							internalObjectsByType.put(theClassType, String.valueOf(number));
						} else {
							internalObjectsByType.put(theClassType, "1");
						}
					}
					// Each unit block is written only after its inner search is fully read, so a
					// failing unit leaves no partial block.
					tl2.writeln("Unit: portal_content/"+url);
					tl2.writeln("Type: "+unitType);
					tl2.writeln("");
					tl2.writeln("Unit contains "+String.valueOf(counter)+" objects");
					tl2.writeln("");
					
					Iterator<String> it = internalObjectsByType.keySet().iterator();
					String theClassType = null;
					while (it.hasNext()) {
						theClassType = it.next();
						String theNumber = String.valueOf(internalObjectsByType.get(theClassType));
						tl2.writeln(theClassType+":"+theNumber);
					}
					tl2.writeln("--------------------------------------------------------------------------------");
					tl2.writeln("");
				} catch (Exception e) {
					log.severe("There was an error while calculating the complexity of unit ", e);
					cons.writeln("     ERROR: An error occured during calculation of the complexity of unit. Please check log file for details");	
				}
			}
		} catch (NamingException ne) {
			log.severe("There was an error while calculating the complexity of the units", ne);
			cons.writeln("     ERROR: An error occured during calculation of the complexity of the units. Please check log file for details");	
		}
		finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}

	
	/**
	 * Lists the children of the USER namespace through the Pl factory and, for each one that is a
	 * context with a user name attribute, walks its "Objects" child and writes the resolved target
	 * path of every personalized object to persComplexity.log. Each user is handled in its own
	 * try, so a failure ends only that user's part of the report.
	 */
	public void getPersonalizationComplexity() {
		cons.writeln("- Calculate the complexity of the personalization data ");
		log.writeln("--- Calculate Personalization Complexity ---");
		log.writeln("");
		
		TestLoggerDataFile tlp = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/persComplexity.log");
		tlp.printHeader("Personalization Complexity Analysis");
		log.writeln("   Data will be written into "+tlp.getLoggerPath());
		
		try {
			// get all personalization contexts
			PlFactory factory = PlFactory.getInstance();
			// The initial context for the USER namespace is the starting point; its direct
			// children are the per-user contexts.
			PlContext iCtx = factory.getInitialContext(PlNamespace.USER);
			List<PlContext> contexts = new ArrayList<PlContext>();
						
			
		    // All children are resolved up front and only those that are PlContext instances are
		    // kept for analysis.
		    NamingEnumeration<PlNameClassPair> childNames = iCtx.list(txHandle);
		    while (childNames.hasMore()) {
		      Object result = iCtx.lookup(txHandle,childNames.next().getAtomicName());
		      if (result instanceof PlContext) {
		        contexts.add((PlContext)result);
		      }
		    }
		    
		    // Stays false unless at least one context with a user name is found, which drives the
		    // closing "No personalization data found" line.
		    boolean personalizationFound = false;
		    PlContext plCtx;
		    for (Iterator<PlContext> i = contexts.iterator(); i.hasNext();) {
		    	String userName = null;
		    	try {
			    	plCtx = i.next();
			    	
			    	// we have to exclude the "PersonalizationUpdate" unit from analysis
			    	if (plCtx.getAtomicName().equalsIgnoreCase("com.sap.pcd.gl.PersonalizationUpdate"))
			    		continue;
			    	
			    	// Only contexts carrying the user name attribute are analyzed; others get a
			    	// single "No user name found" line.
			    	PlAttributes atts = plCtx.getAttributes(0);
			    	Attribute att = atts.get("com.sap.pcd.gl.UserName");
			    	if (att != null) {
			    		userName = (String)att.get();
			    		tlp.writeln("Found personalization for user: "+userName+" (unit name: "+plCtx.getName()+")");
			    		personalizationFound = true;		    		
			    		
			    		// get the "Objects" Context which contains the personalized objects
			    		PlContext objCtx = (PlContext)plCtx.lookup(txHandle, new PcdName("Objects")); 
			    		
			    		// analyze every personalization object
			    		PlContext persObjectCtx = null;
			    		PlContext targetCtx = null;
			    		String objName, longString;
			    		
			    		// The shared Counter instance is reset for each user before the objects
			    		// are walked and is printed to the data file after them.
			    		Counter cnt = Counter.getInstance();
						cnt.reset();
			    		
			    		NamingEnumeration<PlNameClassPair> nePo = objCtx.list(txHandle);
			    		while (nePo.hasMore()) {
			    			PlNameClassPair plncp = nePo.next();
			    			objName = plncp.getAtomicName();
			    			// Each entry of the Objects context is looked up and a PlContextSizer
			    			// is built for it and asked to count its children.
			    			persObjectCtx = (PlContext)objCtx.lookup(txHandle, new PcdName(objName));
			    			
			    			PlContextSizer sizer = new PlContextSizer(txHandle, persObjectCtx, cons);
							sizer.countChildren();
			    							    			
			    			try {			    				
			    				// determine the correct path of the personalized object
			    				targetCtx = (PlContext)persObjectCtx.lookup(txHandle, new PcdName("com.sap.portal.pcd.gl.xfs.dl.Target"));
			    			} catch (NamingException e) {
			    				// if there is no target path, leave it and try the next
			    				continue;
			    			}
			    			// The soft target link is a short name; it is first converted by the
			    			// factory and, if that gives null or an empty string, looked up in the
			    			// short-string index instead.
			    			String targetLinkSoft = (String)targetCtx.getAttributes(0).get("com.sap.portal.pcd.gl.pl.TargetLinkSoft").get();
			    			if (targetLinkSoft != null) {
			    				longString = PlFactory.getInstance().convertShortNameToName(targetLinkSoft);
		    					if (longString == null || longString.length()<1) {
		    						longString = utilities.getShortStringIndex().get(targetLinkSoft);    		    								
		    					}
		    					tlp.writeln("- personalization for: "+longString);
			    			} else {
			    				tlp.writeln("- personalization object found, but path cannot be determined. Object name: "+objName);
			    			}
			    		}		    		
			    		// Written once per user, after all of that user's objects have been
			    		// processed.
			    		cnt.printToFile(tlp);
			    	} else {
			    		tlp.writeln("No user name found on unit: "+plCtx.getName()+")");
			    	}
			    	
		    	} catch (Exception e) {
		    		tlp.severe("There was a problem during personalization analysis for user "+userName, e);
		    	}
		    }
		    // Written at the end of the data file when no context with a user name was found.
		    if (!personalizationFound) {
		    	tlp.writeln("");
		    	tlp.writeln("No personalization data found");
		    }
			
		} catch (Exception ne) {
			log.severe("There was an error while calculating the complexity of the personalization data", ne);
			cons.writeln("     ERROR: An error occured during calculation of the complexity of the units. Please check log file for details");	
		}
		finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}

	
	/**
	 * Writes one CSV row per row of EP_OBJECTS3 to content.dump: the resolved path, the ID as
	 * text, whether the object is a unit root, its class type and its LastChangedAt time. The
	 * LastChangedAt lookup is one extra query per object.
	 */
	public void dumpPcdContent() {
		
		// get the content of the PCD objects table and dump it into a file
		// the only processing done is to determine the LastChangedAt metadata	
		
		try {
		cons.writeln("- Dumping PCD content ");
		log.writeln("--- Dumping PCD content ---");
		log.writeln("");
		
		TestLoggerDataFile tlp = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/content.dump");
		tlp.printHeader("Dump of PCD Content");
		log.writeln("   Data will be written into "+tlp.getLoggerPath());
		
		Statement stmt = myConnection.createStatement();
		// Same LastChangedAt lookup as in getUnitSizes, prepared once and rebound for each object.
		PreparedStatement prstmt = myConnection.prepareStatement("select INT_VALUE from EP_ATTR_HEADERS3 where ID=? AND ATTR_VAL_TYPE=8 AND ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME='com.sap.portal.pcd.gl.LastChangedAt')");
		
		// The whole object table is streamed through one plain statement; the per-object query
		// uses its own prepared statement, so the outer result set stays open.
		ResultSet rs = stmt.executeQuery("select * from EP_OBJECTS3");
		ResultSet rs2 = null;
		tlp.writeln("");
		tlp.writeln("PCD PATH;ID;isUnitRoot;CLASS TYPE;LAST CHANGED (YYYYMMDD hh:mm:ss)");
		
		long lastChangedLong = 0L;
		String lastChangedString = null;
		String classType = null;
		
		String path = null;
		String unitRoot = null;
		DateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss"); // store the final time stamp in this format 
		
		while (rs.next()==true) {
			byte[] id = rs.getBytes("ID");
			byte[] stId = rs.getBytes("SUBTREE_ROOT_ID");
			
			try {
				// A path that cannot be resolved is written as <Unknown> so that the object still
				// appears in the dump.
				path = utilities.getPath(new PlBinaryId(id)).toString();
			} catch (InvalidNameException e) {
				path = "<Unknown>";
			}
			
			// Arrays.equals compares the ID bytes; == on two byte arrays would only compare
			// references and would report false for equal IDs.
			if (Arrays.equals(id, stId)) {
				unitRoot = "true";
			} else {
				unitRoot = "false";
			}
			
			classType = rs.getString("CLASS_TYPE");
			
			prstmt.setBytes(1, id);
			rs2 = prstmt.executeQuery();
			// Reset per object so an object without a LastChangedAt header shows an empty column
			// instead of the previous object's date.
			lastChangedString = "";
		    while (rs2.next() == true) {
		      lastChangedLong = rs2.getLong("INT_VALUE");
		      lastChangedString = formatter.format(new Date(lastChangedLong));
		    } 
		    rs2.close();
			tlp.writeln(path+";"+PlBinaryId.byteArrayToString(id)+";"+unitRoot+";"+classType+";"+lastChangedString);
		}
		stmt.close();
		} catch (SQLException e) {
			log.severe("There was an error while dumping PCD Content", e);
			cons.writeln("     ERROR: An error occured during dump of PCD Content. Please check log file for details");
		}
		finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}


	/**
	 * Counts the rows of one table and logs them, caching the result when the table is one of the
	 * three used later as denominators. The name is concatenated into the SQL because a JDBC
	 * placeholder cannot stand for a table name; callers here pass fixed literals.
	 */
	private void count(String dbTable) {
		String query = "select count(*) from "+dbTable;
		try {
			Statement stmt = myConnection.createStatement();
			ResultSet rs = stmt.executeQuery(query);
			while (rs.next()) {
				int number = rs.getInt(1);
				log.writeln(dbTable+": "+number+" datasets");
				// The name match ignores case, and the unsuffixed tables such as EP_OBJECTS do not
				// update the cached fields.
				if (dbTable.equalsIgnoreCase("EP_OBJECTS3")) cnt_ep_objects = number;
				if (dbTable.equalsIgnoreCase("EP_ATTR_HEADERS3")) cnt_ep_attr_headers = number;
				if (dbTable.equalsIgnoreCase("EP_ATTR_VALUES3")) cnt_ep_attr_values = number;
			}	
			stmt.close();
		} catch (SQLException e) {
			// A failure is logged to both outputs and the cached field keeps its earlier value, -1
			// if it was never set.
			log.severe("Error while determining the number of rows in table "+dbTable, e);
			cons.writeln("     ERROR: An error occured during getting size of PCD table "+dbTable+". Please check log file for details");
		}
	}
	
	/**
	 * Writes a result set to the given file as a header line of column names followed by one
	 * semicolon-separated line per row. Values are read by column name and rendered by JDBC type;
	 * many types are written as placeholder text instead of their value.
	 */
	private void dumpResultSet(TestLoggerDataFile actLog, ResultSet rs) {
		int numCols = 0;

		try {
			// The column count comes from the metadata, so the same method serves the differently
			// shaped dump queries.
			numCols = rs.getMetaData().getColumnCount();
			
			StringBuffer line = new StringBuffer();
			
			for (int j = 1; j <= numCols; j++) {
				// Separators go before every column after the first, so a row of three columns
				// reads "a;b;c" without a trailing separator.
				if (j > 1) line.append(";");

				line.append(rs.getMetaData().getColumnName(j));
			}
			
			actLog.writeln(line.toString());
			
			int i; // counter variable
			String colName = null;
			int colType = 0;
			String colValue = null;
			SimpleDateFormat sdf;
			
			while (rs.next() == true) {
				line = new StringBuffer();
				
				// write attribute name/values to file
				for (i = 1; i <= numCols; i++) {
					// Metadata is read again for every column of every row; name and type do not
					// change between rows.
					colName = rs.getMetaData().getColumnName(i);
					colType = rs.getMetaData().getColumnType(i);
					
					// A value is read only for the types handled here; the others, including
					// BINARY IDs, produce fixed marker text so the line keeps its column count.
					if (colType == Types.VARCHAR) {
						colValue = rs.getString(colName);
					}
					else if (colType == Types.BIGINT) {
						colValue = String.valueOf(rs.getLong(colName));
					}
					else if (colType == Types.INTEGER) {
						colValue = String.valueOf(rs.getInt(colName));
					}
					else if (colType == Types.BINARY) {
						colValue = "*BINARY VALUE*";
					}
					else if (colType == Types.CLOB) {
						// CLOB positions start at 1, so getSubString(1, length) reads the whole
						// text; an empty or null CLOB becomes a marker.
						Clob clob = rs.getClob(colName);
						if (clob != null && clob.length() > 0) {
							colValue = clob.getSubString(1L, (int)clob.length());
						} 
						else colValue = "*EMPTY CLOB VALUE*";
					}
					else if (colType == Types.BLOB) {
						// available() reports bytes that can be read without blocking, which is
						// what the marker shows as the BLOB size.
						InputStream is = rs.getBinaryStream(colName);
						if (is != null && is.available() > 0) {
							colValue = "*BLOB VALUE*" + is.available()+"bytes*";			 
						}
						else colValue = "*EMPTY BLOB VALUE*";
					}
					else if (colType == Types.CHAR) {
						colValue = rs.getString(colName);		    				
						}					 
					else if (colType == Types.DATE) {
						// A new formatter is built for each DATE value, and the pattern includes
						// the time zone name.
						sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss,zzz");
						colValue = sdf.format(rs.getDate(colName));
					}
					else if (colType == Types.DECIMAL) {
						colValue = "*DECIMAL VALUE";
					}
					else if (colType == Types.DOUBLE) {
						colValue = String.valueOf(rs.getDouble(colName));
					}
					else if (colType == Types.FLOAT) {
						colValue = String.valueOf(rs.getFloat(colName));
					}
					else if (colType == Types.LONGVARBINARY) {
						colValue = "*LONGVARBINARY VALUE*";
					}
					else if (colType == Types.LONGVARCHAR) {
						colValue = "*LONGVARCHAR VALUE*";
					}
					else if (colType == Types.NUMERIC) {
						colValue = "*NUMERIC VALUE*";
					}
					else if (colType == Types.REAL) {
						colValue = "*REAL VALUE*";
					}
					else if (colType == Types.SMALLINT) {
						colValue = String.valueOf(rs.getShort(colName));
					}
					else if (colType == Types.TIME) {
						colValue = "*TIME VALUE*";
					}
					else if (colType == Types.TIMESTAMP) {
						colValue = "*TIMESTAMP VALUE*";
					}
					else if (colType == Types.TINYINT) {
						colValue = "*TINYINT VALUE*";
					}
					else {
						colValue = "*unknown type*";
					}
					
					if (i > 1) {
						line.append(";");
					}
					line.append(colValue);
				}
				
				actLog.writeln(line.toString());
			}
		}
		catch (Exception e) {
			// Lines written before the failure stay in the file; the console only gets a pointer
			// to the log.
			actLog.severe("An Exception occured during dumping of table: ",e);
			cons.severe("An exception occured during dumping the table. Please check log for details.");
		}
	}

	
	/**
	 * Runs five pairs of count queries, one against attribute headers and one against attribute
	 * values, over objects in units tied to room objects, then logs each count with the cached
	 * table total and its percentage as CSV lines. The five sections cover plain descriptions,
	 * long descriptions, a fixed list of attribute names, layout descriptions and room
	 * descriptions.
	 */
	public void checkCollaborationRooms() {
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			cons.writeln("- Checking Collaboration Room Structure ");
			log.writeln("--- Checking Collaboration Room Structure ---");
			log.writeln("");
			
			// One Statement runs all ten queries in turn; each result set is closed before the
			// next query.
			stmt = myConnection.createStatement();
			
			// Each count starts at -1, so a query that returns no row shows -1 in the report.
			int cnt_plainDescriptions_hdr = -1;
			int cnt_plainDescriptions_val = -1;
			// first, check for plain texts
			rs = stmt.executeQuery("select count(*) from EP_ATTR_HEADERS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME like '%plainDescription%')");
			while (rs.next() == true) {
				cnt_plainDescriptions_hdr = rs.getInt(1);
			}
			rs.close();
			
			rs = stmt.executeQuery("select count(*) from EP_ATTR_VALUES3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID) and ATTR_NAME_NUM in (    select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME like '%plainDescription%')");
			while (rs.next() == true) {
				cnt_plainDescriptions_val = rs.getInt(1);
			}
			rs.close();
			
			int cnt_longDescriptions_hdr = -1;
			int cnt_longDescriptions_val = -1;
			// second, check for long texts
			rs = stmt.executeQuery("select count(*) from EP_ATTR_HEADERS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID ) and ATTR_NAME_NUM in (    select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME like '%longDescription%')");
			while (rs.next() == true) {
				cnt_longDescriptions_hdr = rs.getInt(1);
			}
			rs.close();
			
			rs = stmt.executeQuery("select count(*) from EP_ATTR_VALUES3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID) and ATTR_NAME_NUM in (    select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME like '%longDescription%')");
			while (rs.next() == true) {
				cnt_longDescriptions_val = rs.getInt(1);
			}
			rs.close();
			
			int cnt_uselessAttrs_hdr = -1;
			int cnt_uselessAttrs_val = -1;
			// third, check for useless attributes (some plainDesriptions and longDescriptions are contained here as well)
			rs = stmt.executeQuery("select count(*) from EP_ATTR_HEADERS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID) and ATTR_NAME_NUM in (    select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME in ('com.sap.portal.page.PageTimeout-plainDescription','com.sap.portal.admin.propertyeditor.categoryName-Advanced','com.sap.portal.framework.phase-plainDescription','com.sap.portal.framework.phase-validValueTitle0','com.sap.portal.framework.phase-validValueTitle1','com.sap.portal.framework.phase-validValueTitle2','com.sap.portal.framework.phase-validValueTitle3','com.sap.portal.framework.phase-validValueTitle4','trayApi-plainDescription','com.sap.portal.framework.phase-longDescription','com.sap.portal.page.PageTimeout-longDescription','com.sap.portal.admin.propertyeditor.categoryName-Navigation'))");
			while (rs.next() == true) {
				cnt_uselessAttrs_hdr = rs.getInt(1);
			}
			rs.close();
			
			rs = stmt.executeQuery("select count(*) from EP_ATTR_VALUES3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE = 'com.sap.ip.collaboration.room.impl.rsl.demo.RSLObject' and ID=SUBTREE_ROOT_ID) and ATTR_NAME_NUM in (    select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME in ('com.sap.portal.page.PageTimeout-plainDescription','com.sap.portal.admin.propertyeditor.categoryName-Advanced','com.sap.portal.framework.phase-plainDescription',        'com.sap.portal.framework.phase-validValueTitle0','com.sap.portal.framework.phase-validValueTitle1','com.sap.portal.framework.phase-validValueTitle2',        'com.sap.portal.framework.phase-validValueTitle3','com.sap.portal.framework.phase-validValueTitle4','trayApi-plainDescription','com.sap.portal.framework.phase-longDescription','com.sap.portal.page.PageTimeout-longDescription','com.sap.portal.admin.propertyeditor.categoryName-Navigation'))");
			while (rs.next() == true) {
				cnt_uselessAttrs_val = rs.getInt(1);
			}
			rs.close();
			
			int cnt_layoutDescr_hdr = -1;
			int cnt_layoutDescr_val = -1;
			// fourth, check for layout descriptions
			rs = stmt.executeQuery("select count(*) from EP_ATTR_HEADERS3 where ID in (select ID from EP_OBJECTS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE like '%RSLObject%') and CLASS_TYPE='com.torberel.portal.layout') and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME in ('com.sap.portal.pcm.Description'))");
			while (rs.next() == true) {
				cnt_layoutDescr_hdr = rs.getInt(1);
			}
			rs.close();
			
			rs = stmt.executeQuery("select count(*) from EP_ATTR_VALUES3 where ID in (select ID from EP_OBJECTS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE like '%RSLObject%') and CLASS_TYPE='com.torberel.portal.layout') and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME in ('com.sap.portal.pcm.Description'))");
			while (rs.next() == true) {
				cnt_layoutDescr_val = rs.getInt(1);
			}
			rs.close();
			
			int cnt_roomDescr_hdr = -1;
			int cnt_roomDescr_val = -1;
			// fifth, check for room descriptions
			rs = stmt.executeQuery("select count(*) from EP_ATTR_HEADERS3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE like '%RSLObject%' and SUBTREE_ROOT_ID=ID) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME='com.sap.portal.pcm.Description')");
			while (rs.next() == true) {
				cnt_roomDescr_hdr = rs.getInt(1);
			}
			rs.close();
			
			rs = stmt.executeQuery("select count(*) from EP_ATTR_VALUES3 where SUBTREE_ROOT_ID in (select SUBTREE_ROOT_ID from EP_OBJECTS3 where CLASS_TYPE like '%RSLObject%' and SUBTREE_ROOT_ID=ID) and ATTR_NAME_NUM in (select ATTR_NAME_NUM from EP_ATTR_NAMES3 where ATTR_NAME='com.sap.portal.pcm.Description')");
			while (rs.next() == true) {
				cnt_roomDescr_val = rs.getInt(1);
			}
			rs.close();
			
			// The share is computed in int arithmetic and then widened, so fractions are cut off;
			// for example 7 of 200 gives 3, not 3.5. An empty table (0 of 0) is divided by 1 and
			// shows 0.
			double perc_plainDescr_hdr = (cnt_plainDescriptions_hdr*100)/Math.max(cnt_ep_attr_headers, 1);
			double perc_plainDescr_val = (cnt_plainDescriptions_val*100)/Math.max(cnt_ep_attr_values, 1);
			
			double perc_longDescr_hdr = (cnt_longDescriptions_hdr*100)/Math.max(cnt_ep_attr_headers, 1);
			double perc_longDescr_val = (cnt_longDescriptions_val*100)/Math.max(cnt_ep_attr_values, 1);
			
			double perc_layoutDescr_hdr = (cnt_layoutDescr_hdr*100)/Math.max(cnt_ep_attr_headers, 1);
			double perc_layoutDescr_val = (cnt_layoutDescr_val*100)/Math.max(cnt_ep_attr_values, 1);
			
			double perc_roomDescr_hdr = (cnt_roomDescr_hdr*100)/Math.max(cnt_ep_attr_headers, 1);
			double perc_roomDescr_val = (cnt_roomDescr_val*100)/Math.max(cnt_ep_attr_values, 1);
			
			double perc_uselessAttrs_hdr = (cnt_uselessAttrs_hdr*100)/Math.max(cnt_ep_attr_headers, 1);
			double perc_uselessAttrs_val = (cnt_uselessAttrs_val*100)/Math.max(cnt_ep_attr_values, 1);
			
			log.writeln("");
			// The percentage is a double, so the CSV shows values such as 3.0.
			log.writeln("TestLabel;FoundDatasets;TotalDatasets;Percentage");
			log.writeln("plain Descriptions EP_ATTR_HEADERS;"+cnt_plainDescriptions_hdr+";"+cnt_ep_attr_headers+";"+perc_plainDescr_hdr);
			log.writeln("plain Descriptions EP_ATTR_VALUES;"+cnt_plainDescriptions_val+";"+cnt_ep_attr_values+";"+perc_plainDescr_val);
			
			log.writeln("long Descriptions EP_ATTR_HEADERS;"+cnt_longDescriptions_hdr+";"+cnt_ep_attr_headers+";"+perc_longDescr_hdr);
			log.writeln("long Descriptions EP_ATTR_VALUES;"+cnt_longDescriptions_val+";"+cnt_ep_attr_values+";"+perc_longDescr_val);
			
			log.writeln("useless Attributes EP_ATTR_HEADERS;"+cnt_uselessAttrs_hdr+";"+cnt_ep_attr_headers+";"+perc_uselessAttrs_hdr);
			log.writeln("useless Attributes EP_ATTR_VALUES;"+cnt_uselessAttrs_val+";"+cnt_ep_attr_values+";"+perc_uselessAttrs_val);
			
			log.writeln("Room Descriptions EP_ATTR_HEADERS;"+cnt_roomDescr_hdr+";"+cnt_ep_attr_headers+";"+perc_roomDescr_hdr);
			log.writeln("Room Descriptions EP_ATTR_VALUES;"+cnt_roomDescr_val+";"+cnt_ep_attr_values+";"+perc_roomDescr_val);
			
			log.writeln("Layout Descriptions EP_ATTR_HEADERS;"+cnt_layoutDescr_hdr+";"+cnt_ep_attr_headers+";"+perc_layoutDescr_hdr);
			log.writeln("Layout Descriptions EP_ATTR_VALUES;"+cnt_layoutDescr_val+";"+cnt_ep_attr_values+";"+perc_layoutDescr_val);
			
		} catch (SQLException e) {
			log.severe("There was an error while checking structure of Collaboration Rooms", e);
			cons.writeln("     ERROR: An error occured during check of Collaboration Room Structure. Please check log file for details");
		} finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
			
			// Closing the shared statement here also covers the case where a query in the middle
			// failed.
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Writes one CSV line per attribute name in EP_ATTR_NAMES3 to attributesAnalysis.log, with
	 * both name forms, their lengths, a meta-attribute flag and how often the number occurs in the
	 * header and value tables. Occurrences are counted by scanning the sorted number column of
	 * each table once.
	 */
	public void attributeAnalysis() {
		try {
            cons.writeln("- Analyzing Attribute Usage ");
            log.writeln("--- Analyzing Attribute Usage ---");
            log.writeln("");
            
    		TestLoggerDataFile tla = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/attributesAnalysis.log");
    		log.writeln("   Data will be written into "+tla.getLoggerPath());
    		tla.printHeader("PCD Attributes Analysis");
    		tla.writeln("");
    		tla.writeln("ATTR_NAME_NUM;ATTR_NAME;ATTR_LARGE_NAME;LENGTH ATTR_NAME;LENGTH ATTR_LARGE_NAME;IS META ATTRIBUTE;OCCURENCES EP_ATTR_HEADERS;OCCURENCES EP_ATTR_VALUES");
                      
            // ORDER BY puts equal numbers next to each other, which the run counting below depends
            // on; without it a number split across several runs would report only its last run.
            PreparedStatement stmt1 = myConnection.prepareStatement("select ATTR_NAME_NUM from EP_ATTR_HEADERS3 ORDER BY ATTR_NAME_NUM");
            PreparedStatement stmt2 = myConnection.prepareStatement("select ATTR_NAME_NUM from EP_ATTR_VALUES3 ORDER BY ATTR_NAME_NUM");
            // All attribute names are loaded first into a map keyed by the binary attribute
            // number.
            ResultSet attributeNames = myConnection.prepareStatement("select ATTR_NAME_NUM, ATTR_NAME, ATTR_LARGE_NAME from EP_ATTR_NAMES3").executeQuery();
            Map<PlBinaryId, String> attributeValues = new Hashtable<PlBinaryId, String>();
            Map<PlBinaryId, Integer> headerCount = new Hashtable<PlBinaryId, Integer>();
            Map<PlBinaryId, Integer> valueCount = new Hashtable<PlBinaryId, Integer>();
            
            //Get all attributes
            while (attributeNames.next()) {
                byte[] attr_name_num = attributeNames.getBytes(1);
                String attr_name = attributeNames.getString(2);
                String attr_large_name;
                // A null or empty large name is written as the text NULL, which then also counts
                // as 4 characters in the length column.
                Clob cl_attr_large_name = attributeNames.getClob(3);
                if (cl_attr_large_name != null && cl_attr_large_name.length() > 0L) {
                	attr_large_name = cl_attr_large_name.getSubString(1L, (int) (cl_attr_large_name.length()));
                } else {
                	attr_large_name = "NULL";
                }
                boolean isMetaAttribute;
                // A name counts as a meta attribute when either form contains a hyphen; for
                // example a name ending in "-plainDescription" is flagged true.
                if (attr_name.indexOf('-') > -1 || attr_large_name.indexOf('-') > -1) {
                	isMetaAttribute = true;
                } else {
                	isMetaAttribute = false;
                }
                // The stored string already holds five CSV columns, so the output line only adds
                // the number and the two counts.
                attributeValues.put(new PlBinaryId(attr_name_num), attr_name + ";" + attr_large_name + ";" + attr_name.length() + ";" + attr_large_name.length() + ";" + isMetaAttribute);
            }
            attributeNames.close();
            
            //Count attribute headers
            ResultSet headerSet = stmt1.executeQuery();
            byte[] lastKey = null;
            byte[] attrNameNum;
            // Run counting: for rows A, A, B the map receives A=1, then A=2, then B=1, so the last
            // write for each number holds its total.
            int count = 1;
            while (headerSet.next()) {
                attrNameNum = headerSet.getBytes(1);
                // Arrays.equals with a null lastKey is false, so the first row always starts a new
                // run.
                if (Arrays.equals(lastKey, attrNameNum)) {
                	count++;
                } else {
                	count = 1;
                	lastKey = attrNameNum;
                }
                headerCount.put(new PlBinaryId(attrNameNum), new Integer(count));
            }
            
            //Count attribute values
            ResultSet valueSet = stmt2.executeQuery();
            // Reset before the value table so its first run does not continue the last header run.
            lastKey = null;
            count = 1;
            while (valueSet.next()) {
            	attrNameNum = valueSet.getBytes(1);
                if (Arrays.equals(lastKey, attrNameNum)) {
                	count++;
                } else {
                	count = 1;
                	lastKey = attrNameNum;
                }
                valueCount.put(new PlBinaryId(attrNameNum), new Integer(count));
            }
            
            //Get counts for attribute headers and values. If null, set to 0.
            Integer nullInt = new Integer(0);
            Integer numHeaders, numValues;
            for (Iterator<Map.Entry<PlBinaryId,String>> it = attributeValues.entrySet().iterator(); it.hasNext(); ) {
            	Map.Entry<PlBinaryId,String> entry = it.next();
            	numHeaders = headerCount.get(entry.getKey());
            	if (numHeaders==null) numHeaders = nullInt;
            	numValues = valueCount.get(entry.getKey());
            	if (numValues==null) numValues = nullInt;
            	// Hashtable iteration order is unspecified, so the lines are not sorted by number.
            	tla.writeln(entry.getKey().toString()+";"+entry.getValue()+";"+numHeaders+";"+numValues);
            }           
		} catch (SQLException e) {
			log.severe("There was an error while checking structure of Collaboration Rooms", e);
			cons.writeln(" ERROR: An error occured during check of Collaboration Room Structure. Please check log file for details");
		} finally {
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}
	
	
	/**
	 * Collects every text value of headers with ATTR_VAL_TYPE 4 or 6, plus the extra values of
	 * multi-valued headers, and counts how often each distinct text occurs and how many characters
	 * it takes in total. htKeys maps a text to a numeric key string, and htCount and htSizes map
	 * that key to the occurrence count and the summed VALUE_LENGTH. Only texts that pass one of
	 * the thresholds are written to textAnalysis.log.
	 */
	public void textsAnalysis() {
		
		// initialize maps to save data. 
		Map<String, String> htKeys = new HashMap<String, String>();
		Map<String, String> htSizes = new HashMap<String, String>();
		Map<String, String> htCount = new HashMap<String, String>();
		
		try {
			//this is the main analyze procedure
			cons.writeln("- Analyze stored texts in the database ");
			log.writeln("--- Analyze stored texts in the database ---");
			log.writeln("");
			
			TestLoggerDataFile tlt = TestLoggerDataFile.getInstance(PcdTestToolsOverviewMain.logFldName+"/textAnalysis.log");
			log.writeln("   Data will be written into "+tlt.getLoggerPath());
			// The header text states the three thresholds; the constants below must match it.
			tlt.printHeader("PCD Texts Analysis", "Only texts with minimum 100 occurences OR a minimum lenght of 250 characters OR a total length (occurences*textlenght) of 1000 characters");
			tlt.writeln("");
			
			// BEGIN DEFINITION OF "MAGIC NUMBERS"
			// number of occurences of a text
			final int maxOccurences = 100;
			// minimum length of a text in characters
			final int minTextLength = 250;
			// minimum total count of characters used by this text
			final int minTotalTextLength = 1000;
			// END DEFINITION OF "MAGIC NUMBERS"
			
			ResultSet rs = myConnection.prepareStatement("select * from EP_ATTR_HEADERS3 where ATTR_VAL_TYPE in (4,6)").executeQuery();
			// Reads the value rows that belong to one header, identified by ID, attribute number
			// and delta link type together.
			PreparedStatement stmt = myConnection.prepareStatement("select * from EP_ATTR_VALUES3 where ID = ? AND ATTR_NAME_NUM = ? AND DELTA_LINK_TYPE= ? ");
			
			byte[] id = null;
			byte[] attr_name_num = null;
			int dl_type = 0;
			int value_count = 0;
			int value_lenght = 0;
			String str_short_value = null;
			Clob clob_str_large_value = null;
			String str_large_value = null;
			String str_value_complete = null;
			
			// output values of the multi values in EP_ATTR_VALUES
			int value_lenght_val = 0;
			String str_short_value_val = null;
			Clob clob_str_large_value_val = null;
			String str_large_value_val = null;
			String str_value_complete_val = null;
			
			// Each header row counts as one occurrence of its own text before any extra values are
			// added.
			while (rs.next() == true) {
				id = rs.getBytes("ID");
				attr_name_num = rs.getBytes("ATTR_NAME_NUM");
				dl_type = rs.getInt("DELTA_LINK_TYPE");
				value_count = rs.getInt("VALUE_COUNT");
				value_lenght = rs.getInt("VALUE_LENGTH");
				str_short_value = rs.getString("STR_SHORT_VALUE");
				clob_str_large_value = rs.getClob("STR_LARGE_VALUE");
				// The large part is read whole from the CLOB; a null or empty CLOB contributes an
				// empty string.
				if (clob_str_large_value != null && clob_str_large_value.length() > 0L) {
					str_large_value = clob_str_large_value.getSubString(1L, (int) (clob_str_large_value.length()));			
				} else {
					str_large_value = "";
				}
				
				// The full text is the short part followed by the large part; a null short part
				// turns into the text null under Java string concatenation.
				str_value_complete = str_short_value + str_large_value;
				
				if (htKeys.containsKey(str_value_complete)) {
					// map contains an entry for the value
					String key = htKeys.get(str_value_complete);
					
					// get current count for the values
					String actCnt = htCount.get(key);
					// Counts are stored as strings and rebuilt on each hit, for example "4"
					// becomes 5 and is stored as "5".
					int actCntInt = Integer.parseInt(actCnt);
					actCntInt++;
					htCount.put(key, String.valueOf(actCntInt));
					
					// get current size for the value
					String actSize = htSizes.get(key);
					int actSizeInt = Integer.parseInt(actSize);
					// The size adds the row's VALUE_LENGTH column, not the Java length of the
					// text.
					actSizeInt += value_lenght;
					htSizes.put(key, String.valueOf(actSizeInt));
				}
				else {
					// new value found
					int size = htKeys.size();
					
					// save the value to the maps
					htKeys.put(str_value_complete, String.valueOf(size+1));
					// Entries are never removed, so size+1 gives each new text a unique key: the
					// first text gets "1", the next new one "2".
					htCount.put(String.valueOf(size+1), "1");
					htSizes.put(String.valueOf(size+1),String.valueOf(value_lenght));
				}
		
				// if the current ST attribute contains multiple values, handle this case
				if (value_count > 1) {
					// When VALUE_COUNT is above 1, the header's value rows are fetched and each
					// one is counted like a header text, under the same keys.
					stmt.setBytes(1, id);
					stmt.setBytes(2, attr_name_num);
					stmt.setInt(3, dl_type);
					ResultSet rs2 = stmt.executeQuery();
					while (rs2.next() == true) {
						value_lenght_val = rs2.getInt("VALUE_LENGTH");
						str_short_value_val = rs2.getString("STR_SHORT_VALUE");
						clob_str_large_value_val = rs2.getClob("STR_LARGE_VALUE");
						if (clob_str_large_value_val != null && clob_str_large_value_val.length() > 0L) {
							str_large_value_val = clob_str_large_value_val.getSubString(1L, (int) (clob_str_large_value_val.length()));			
						} else {
							str_large_value_val = "";
						}
						
						str_value_complete_val = str_short_value_val + str_large_value_val;
						
						// A value equal to a text already seen, whether from a header or a value
						// row, adds to that text's counts.
						if (htKeys.containsKey(str_value_complete_val)) {
							// map contains an entry for the value
							String key = htKeys.get(str_value_complete_val);
							
							// get current count for the values
							String actCnt = htCount.get(key);
							int actCntInt = Integer.parseInt(actCnt);
							actCntInt++;
							htCount.put(key, String.valueOf(actCntInt));
							
							// get current size for the value
							String actSize = htSizes.get(key);
							int actSizeInt = Integer.parseInt(actSize);
							actSizeInt += value_lenght_val;
							htSizes.put(key, String.valueOf(actSizeInt));
						}
						else {
							// new value found
							int size = htKeys.size();
							
							// save the value to the maps
							htKeys.put(str_value_complete_val, String.valueOf(size+1));
							htCount.put(String.valueOf(size+1), "1");
							htSizes.put(String.valueOf(size+1),String.valueOf(value_lenght_val));
						}
					}
					rs2.close();
				}
			}
			rs.close();
			
			// show all "interesting" values
			tlt.writeln("TEXT;LENGHT;NUMBER OF OCCURENCES;SUM OF CHARACTERS");
			// Every distinct text is checked against the thresholds; iteration order of the
			// HashMap is unspecified, so output lines are unsorted.
			for (Iterator<String> it = htKeys.keySet().iterator(); it.hasNext(); ) {
				String actText = it.next();
				String actKey = htKeys.get(actText);
				String actCount = htCount.get(actKey);
				String actLength = htSizes.get(actKey);
				
				// len is the Java length of the combined text and is also the value compared with
				// minTextLength.
				int len = actText.length();
				
				// texts are skipped if they exceed none of the thresholds:
				// occurences, total text length (text length * occurences) and single text length
				if ((Integer.parseInt(actCount) <= maxOccurences) && (Integer.parseInt(actLength) <= minTotalTextLength) && (actText.length() <= minTextLength)) {
					continue;
				}
				else {
					// A text is written if any one limit is exceeded; for example a 20-character
					// text seen 60 times with a summed length of 1200 is listed because 1200 is
					// above 1000.
					tlt.writeln("\""+StringParser.parseString(actText)+"\";"+len+";"+actCount+";"+actLength);
				}
			}
			
		} catch (SQLException e) {
			log.severe("There was an error while analyzing stored texts", e);
			cons.writeln(" ERROR: An error occured during analysis of stored texts. Please check log file for details");
		} finally {
			
			// clean up maps
			htKeys = null;
			htSizes = null;
			htCount = null;
			
			log.writeln("");
			log.writeln("---");
			log.writeln("");
		}
	}

}
