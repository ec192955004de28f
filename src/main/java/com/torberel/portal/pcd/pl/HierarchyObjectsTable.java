/*
 * Maps hierarchy nodes to rows of one database table and reads them back, either one at a time, by
 * parent, by subtree segment or through a search expression. Each row holds an object id, its
 * subtree segment root id, its parent id, its atomic name, several type values, a namespace value
 * and a delta link state. `initialize` must run first: it builds every SQL string and the
 * id-to-name cache, and all later calls depend on them. Full path names are never stored. They are
 * rebuilt by walking parent ids up to an area id, and the results are memoized in the shared
 * id-to-name cache. Search results that cannot be named are dropped from the returned array.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.gl.xfs.XfsConfiguration;
import com.torberel.portal.pcd.pl.search.IExpression;
import com.torberel.portal.pcd.pl.search.SearchUtils;
import com.torberel.portal.pcd.trace.ILocation;
import com.torberel.portal.pcd.trace.ITrace;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.directory.SearchControls;

/**
 * Column positions here start at 2 because position 1 holds the object id, as the insert binding
 * and every `rs.getBytes(1)` read show. The constants below are both result-set indexes and insert
 * placeholder positions.
 */
public final class HierarchyObjectsTable extends BasicObjectsTable
{
    public static final String HIERARCHY_OBJECTS_TABLE_NAME             = "EP_OBJECTS3";

    private static final int SUBTREE_ROOT_ID        = 2;
    private static final int PARENT_ID              = 3;
    private static final int NAME                   = 4;
    private static final int OBJECT_TYPE            = 5;
    private static final int XFS_TYPE               = 6;
    private static final int CLASS_TYPE             = 7;
    private static final int NAMESPACE_ID           = 8;    
    private static final int DELTA_LINK_STATE       = 9;    
    /**
     * The UPDATE statement lists the eight data columns first and the WHERE id last. Its id
     * placeholder is therefore number 9, which equals the value of `DELTA_LINK_STATE`.
     */
    private static final int UPDATE_WHERE_ID        = DELTA_LINK_STATE;
    /**
     * The column name is kept as a constant because the DISTINCT object-type query builds its SQL
     * text from the literal name instead of from a position.
     */
    private static final String OBJECT_TYPE_COLNAME = "OBJECT_TYPE";                                                                                                                                                 
    private static final int WHERE_PARENT_ID        = 1;
    private static final int WHERE_NAME             = 2;
	
    /**
     * Placeholder position of the subtree root id in the subtree segment query, used by
     * `selectSubtree`.
     */
    private static final int WHERE_SUBTREE_SEGMENT_ROOT     = 1;
    
	/**
	 * Bidirectional cache from object id to read-only full name. It is shared across calls, so
	 * `getNameById` must only hand out clones of what it stores. It stays null until `initialize`.
	 */
	private PlBiDirectionalCache idToName;
    /**
     * Initial size limit for the id-to-name cache; `setMaxIdToNameCacheSize` can change it later.
     */
    private static final int DEFAULT_ID_TO_NAME_CACHE_SIZE  = 5000;
    
    private String sqlSelectByParentId;
    private String sqlSelectBySubtreeSegmentRootId;    
    
    private String sqlSelectIdByParentIdName;
    private String sqlSelectIdSubtreeIdByParentIdName;
    private String sqlInsert;
    
    private String sqlSelectById;
    private String sqlUpdate;
    private String sqlSelectNonStandardObjectTypesBySubtreeSegmentRootId;
    
     private String sqlSelectParentIdNameById;

    /**
     * The `addColumn` calls must follow the numeric order of the position constants. The selects
     * read results by those numbers, and `insert` binds its placeholders by them.
     */
    HierarchyObjectsTable()
    {
        super(HIERARCHY_OBJECTS_TABLE_NAME);

        addColumn("SUBTREE_ROOT_ID");
        addColumn("PARENT_ID");
        addColumn("NAME");
        addColumn(OBJECT_TYPE_COLNAME);           	    
        addColumn("XFS_TYPE");
        addColumn("CLASS_TYPE");                
        addColumn("NAMESPACE_ID");
        addColumn("DELTA_LINK_STATE");        
    }
    
    /**
     * Must be called before any other method. Until it runs, every SQL string and the cache are
     * null. The connection argument is not read here.
     */
    public void initialize(ITrace trace, ILocation location, Connection conn)
    {              
        try
        {
            // Any failure while creating or sizing the cache is rethrown as a
            // `PlRuntimeException`. The SQL strings are then never built.
            idToName = new PlBiDirectionalCache(trace, location, "ObjectIdToName");
            idToName.setMaxCacheSize(DEFAULT_ID_TO_NAME_CACHE_SIZE);            
        }
        catch (Exception e)
        {
            throw new PlRuntimeException("table " + getName() + " does not exist", e);    
        }
        // Every full-row select uses `getColumnList()`, so result indexes line up with the
        // position constants. For example, index 4 is the atomic name.
        sqlSelectById = "SELECT " + getColumnList() + " FROM " + getName() +
                        " WHERE " + getColumnName(1) + "=?";        

        sqlSelectByParentId = "SELECT " + getColumnList() + " FROM " + getName() + 
                              " WHERE " + getColumnName(HierarchyObjectsTable.PARENT_ID) + "=?";
        sqlSelectBySubtreeSegmentRootId = "SELECT " + getColumnList() + " FROM " + getName() +
                              " WHERE " + "SUBTREE_ROOT_ID" + "=?";        
        sqlSelectIdByParentIdName = "SELECT " + getColumnName(1) + " FROM " + getName() + 
                                    " WHERE " + getColumnName(HierarchyObjectsTable.PARENT_ID) + "=? AND " +
                                    getColumnName(HierarchyObjectsTable.NAME) + "=?";

        sqlSelectIdSubtreeIdByParentIdName = "SELECT " + getColumnName(1) + 
                                             "," + getColumnName(HierarchyObjectsTable.SUBTREE_ROOT_ID) + " FROM " + getName() + 
                                      " WHERE " + getColumnName(HierarchyObjectsTable.PARENT_ID) + "=? AND " +
                                      getColumnName(HierarchyObjectsTable.NAME) + "=?";
        // Returns each distinct object type id in one subtree segment, leaving out rows whose type
        // id is 0.
        sqlSelectNonStandardObjectTypesBySubtreeSegmentRootId = 
            "SELECT DISTINCT " + OBJECT_TYPE_COLNAME + " FROM " + getName() +
            " WHERE " + "SUBTREE_ROOT_ID" + 
            "=? AND " + OBJECT_TYPE_COLNAME +
            "<>" + 0;
                                      
        // Returns only parent id and name. `getNameById` therefore reads them as positions 1 and
        // 2, not by the table constants.
        sqlSelectParentIdNameById = "SELECT PARENT_ID,NAME" +
                                    " FROM " + getName() +
                                    " WHERE ID=?";
        
        // The SET order, subtree root id through delta link state, must match
        // `getUpdatePlaceholderPos`. That method maps table column 2..9 to placeholder 1..8.
        sqlUpdate = "UPDATE " + getName() + " SET " +
                "SUBTREE_ROOT_ID" + "=?," +
                getColumnName(HierarchyObjectsTable.PARENT_ID) + "=?," +
                getColumnName(HierarchyObjectsTable.NAME) + "=?," +
                getColumnName(HierarchyObjectsTable.OBJECT_TYPE) + "=?," +
                getColumnName(HierarchyObjectsTable.XFS_TYPE) + "=?," +
                getColumnName(HierarchyObjectsTable.CLASS_TYPE) + "=?," +
                getColumnName(HierarchyObjectsTable.NAMESPACE_ID) + "=?," +
                getColumnName(HierarchyObjectsTable.DELTA_LINK_STATE) + "=?" +                
                " WHERE " + getColumnName(1) + " = ?";

        // The nine placeholders follow the column positions one to one: id first, then columns 2
        // through 9.
        sqlInsert = "INSERT INTO " + getName() + getInsertColumnList()                
                + " VALUES(?,?,?,?,?,?,?,?,?)";        
    }

    /**
     * Inserts one object straight away. It prepares the insert SQL, binds and batches it through
     * the statement overload, then runs a batch of one. The statement is closed in `finally` even
     * when binding or execution fails.
     */
    public void insert(Connection conn, HierarchyObject hierarchyObj) throws SQLException
    {
        PlFactory factory = PlFactory.getInstance();
        
        // This check runs before any statement is obtained, so a name that is too long never
        // touches the database. The overload repeats the check for callers that batch on their
        // own.
        if (hierarchyObj.getAtomicName().length() > PlGlobalConstants.MAX_LENGTH_ATOMIC_NAME)
        {
        	String errorTxt = "try to store too long atomic name: '" 
        	                   + hierarchyObj.getAtomicName() + "'";
        	factory.getTrace().severe(factory.getTraceLocationWrite(),
        			                  errorTxt);
        	throw new PlRuntimeException(errorTxt);
        }
        
        PreparedStatement stmt = null;
        try
        {
            String sqlInsertObjectHierarchy = getSqlInsert();
            stmt = factory.getStmt(conn, sqlInsertObjectHierarchy);
			insert(stmt, hierarchyObj);
			stmt.executeBatch();
        }
        finally
        {
            factory.getUtilities().closeStatement(stmt);
        }
	}
    /**
     * Binds one object onto a caller-prepared insert statement and adds it to the batch without
     * executing it. The caller owns the statement and decides when to run `executeBatch`.
     */
    public void insert(PreparedStatement stmt, HierarchyObject hierarchyObj) throws SQLException
    {
        PlFactory factory = PlFactory.getInstance();
        
        // The length limit is checked before any parameter is bound. A rejected object therefore
        // leaves no half-bound row in the batch.
        if (hierarchyObj.getAtomicName().length() > PlGlobalConstants.MAX_LENGTH_ATOMIC_NAME)
        {
        	String errorTxt = "try to store too long atomic name: '" 
        	                   + hierarchyObj.getAtomicName() + "'";
        	factory.getTrace().severe(factory.getTraceLocationWrite(),
        			                  errorTxt);
        	throw new PlRuntimeException(errorTxt);
        }
        
        factory.traceDebugInfo(hierarchyObj.getId(), getName(), "insert");

        stmt.setBytes(1,hierarchyObj.getId()); 
        stmt.setBytes(2,hierarchyObj.getSubtreeSegmentRootId());
        stmt.setBytes(3,hierarchyObj.getParentId());
        stmt.setString(4,hierarchyObj.getAtomicName());
        stmt.setInt(5,hierarchyObj.getObjectType().getId());
        stmt.setInt(6,hierarchyObj.getXfsType());
        // The class type may be null, so it is bound through the factory's nullable helper instead
        // of `setString`.
        factory.setNullableString(stmt, 7, hierarchyObj.getObjectClass());  
        stmt.setInt(8, hierarchyObj.getNamespaceIntVal());  
        stmt.setInt(9, hierarchyObj.getDeltaLinkState());
        stmt.addBatch();
    }
    
    /**
     * Binds one object onto a statement built from `getSqlUpdate` and adds it to the batch. The
     * caller executes the batch. The row is matched by object id, and every other column is
     * overwritten.
     */
    public void update(PreparedStatement stmt, HierarchyObject hierarchyObj) throws SQLException    
    {
        PlFactory factory = PlFactory.getInstance();
        
        if (hierarchyObj.getAtomicName().length() > PlGlobalConstants.MAX_LENGTH_ATOMIC_NAME)
        {
        	String errorTxt = "try to store too long atomic name: '" 
        	                   + hierarchyObj.getAtomicName() + "'";
        	factory.getTrace().severe(factory.getTraceLocationWrite(),
        			                  errorTxt);
        	throw new PlRuntimeException(errorTxt);
        }        
        factory.traceDebugInfo(hierarchyObj.getId(), getName(), "update");
        // For example, `SUBTREE_ROOT_ID` is 2, so `getUpdatePlaceholderPos` gives placeholder 1.
        // `DELTA_LINK_STATE` is 9, which gives 8.
        stmt.setBytes(getUpdatePlaceholderPos(HierarchyObjectsTable.SUBTREE_ROOT_ID),hierarchyObj.getSubtreeSegmentRootId());
        stmt.setBytes(getUpdatePlaceholderPos(HierarchyObjectsTable.PARENT_ID),hierarchyObj.getParentId());
        stmt.setString(getUpdatePlaceholderPos(HierarchyObjectsTable.NAME),hierarchyObj.getAtomicName());
        stmt.setInt(getUpdatePlaceholderPos(HierarchyObjectsTable.OBJECT_TYPE),hierarchyObj.getObjectType().getId());
        stmt.setInt(getUpdatePlaceholderPos(HierarchyObjectsTable.XFS_TYPE),hierarchyObj.getXfsType());   
        factory.setNullableString(stmt, getUpdatePlaceholderPos(HierarchyObjectsTable.CLASS_TYPE),hierarchyObj.getObjectClass());   	
        stmt.setInt(getUpdatePlaceholderPos(HierarchyObjectsTable.NAMESPACE_ID), hierarchyObj.getNamespaceIntVal());  
        stmt.setInt(getUpdatePlaceholderPos(HierarchyObjectsTable.DELTA_LINK_STATE), hierarchyObj.getDeltaLinkState());

        // The id goes into the last placeholder, number 9, which is the WHERE clause.
        stmt.setBytes(HierarchyObjectsTable.UPDATE_WHERE_ID, hierarchyObj.getId());
        stmt.addBatch();   
    }

    public String getSqlUpdate()
    {
        return sqlUpdate;
    }

    /**
     * Fills an object that already has its id from the matching row and builds its full name by
     * appending the stored atomic name to `parentName`. If no row exists, it logs a warning and
     * throws `PlException`; the statement is closed either way.
     */
    public void selectById(Connection conn, HierarchyObject hierarchyObj, PcdName parentName)
            throws PlException, SQLException
    {
        PlFactory factory = PlFactory.getInstance();
        
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try
        {
            stmt = factory.getStmt(conn, getSqlSelectById());
            stmt.setBytes(1, hierarchyObj.getId());
            rs = stmt.executeQuery();

            if (!rs.next())
            {
                String message = "[HierarchyObjectsTable] Tried to select hierarchy object with id = " + PlBinaryId.byteArrayToString(hierarchyObj.getId()) +
                ", parentName = " + parentName + "; object does not exist!";
                factory.getTrace().warning(factory.getTraceLocationRead(), message);
                throw new PlException(message);
            }
        hierarchyObj.setSubtreeSegmentRootId(rs.getBytes(HierarchyObjectsTable.SUBTREE_ROOT_ID));
        hierarchyObj.setParentId(rs.getBytes(HierarchyObjectsTable.PARENT_ID));                       
        hierarchyObj.setObjectType(factory.getObjectTypes().getObjectType(rs.getInt(HierarchyObjectsTable.OBJECT_TYPE)));
        // The XFS type is stored as an int but kept on the object as a byte, so only the low 8
        // bits survive.
        hierarchyObj.setXfsType((byte)rs.getInt(HierarchyObjectsTable.XFS_TYPE));                                
        hierarchyObj.setObjectClass(getNullableStringShared(rs, HierarchyObjectsTable.CLASS_TYPE));    
        hierarchyObj.setNamespaceByteVal(rs.getInt(HierarchyObjectsTable.NAMESPACE_ID));                           
   		hierarchyObj.setDeltaLinkState(rs.getInt(HierarchyObjectsTable.DELTA_LINK_STATE));
        String atomicName = factory.getUtilities().shareString(rs.getString(HierarchyObjectsTable.NAME));
        hierarchyObj.setName(factory.getUtilities().composePcdName(
            parentName,
            atomicName));
        }
        finally
        {
            factory.getUtilities().closeStatement(stmt, rs);
        }
    }

    
    /**
     * Reads a nullable string column, turning SQL NULL into the empty string before sharing it.
     * Callers therefore never see null for the class type.
     */
    private String getNullableStringShared(ResultSet rs, int pos) throws SQLException
    {
			String str = rs.getString(pos);
			if (str == null)
				str = "";
			return PlUtilities.getInstance().shareString(str);
    }
    
    /**
     * Holds only the fields `searchObjects` needs from one search row: id, parent id, atomic name
     * and class type.
     */
    class HierarchyData
    {
        final byte[]  id;
        final byte[]  parentId;
        final String  atomicName;
        final String  objectClass;        
        
        HierarchyData(byte[] id, byte[] parentId, String atomicName, String objectClass)
        {
            this.id          = id;
            this.parentId    = parentId;
            this.atomicName  = atomicName;
            this.objectClass = objectClass;
        }
    }
    
    /**
     * Runs a generated search query and collects matching rows. Object scope and one-level scope
     * are rejected, so only the remaining scope values reach the database. When a case-insensitive
     * expression is given, rows are post-filtered in Java on atomic name and class type. The trace
     * then reports how many rows came back compared with how many passed.
     */
    private AbstractList<HierarchyData> selectIdParentIdByDbExpression(Connection conn,
        PlNamespace namespace,
        int scope,
        IExpression dbExpression,
        IExpression fullyReducedCaseInSensitiveExpression)
        throws SQLException
    {
        switch (scope)
        {
        case SearchControls.OBJECT_SCOPE:
            throw new IllegalArgumentException("SearchControls.OBJECT_SCOPE not supported for search on database");
        case SearchControls.ONELEVEL_SCOPE:
            throw new IllegalArgumentException("SearchControls.ONELEVEL_SCOPE not supported for search on database");
        default:
        {
            PlFactory factory = PlFactory.getInstance();
            PreparedStatement stmt = null;
            ResultSet rs = null;
            ArrayList<HierarchyData> hierarchyData = new ArrayList<HierarchyData>();
            try
            {
                int dbResultCount = 0;
                List<Object> stmtParameters = new ArrayList<Object>();
                // `SearchUtils` builds the SQL and fills `stmtParameters` with the values to bind.
                // The query must return columns in this table's order, because the loop reads
                // parent id, name and class type by the table position constants.
                String query = SearchUtils.getSQLString(dbExpression,
                        namespace.getIntId(),
                        scope,
                        stmtParameters);
                stmt = conn.prepareStatement(query);
                factory.getUtilities().setStmtParameters(stmt, stmtParameters);
                rs = stmt.executeQuery();
                while (rs.next())
                {
                    // Area rows are skipped before `dbResultCount` is incremented, so the traced
                    // full result excludes them.
                    byte[] id = rs.getBytes(1);
                    //do not return 'pseudo root' folders (areas)
                    if (PlBinaryId.isAreaId(id))
                        continue;
                    
                    byte[] parentId    = rs.getBytes(HierarchyObjectsTable.PARENT_ID);
                    String atomicName  = factory.getUtilities().shareString(rs.getString(HierarchyObjectsTable.NAME));
                    String objectClass = getNullableStringShared(rs, HierarchyObjectsTable.CLASS_TYPE);

                    if (fullyReducedCaseInSensitiveExpression == null)
                        hierarchyData.add(new HierarchyData(id,
                                          parentId,
                                          atomicName,
                                          objectClass));
                    else
                    {
                        // The count is kept only when post-filtering is active. For example, 10
                        // non-area rows of which 3 pass the expression trace as "full db result:
                        // 10, filtered result: 3".
                        dbResultCount++;
                        if (fullyReducedCaseInSensitiveExpression.evaluate(atomicName, objectClass, null, null, null))
                            hierarchyData.add(new HierarchyData(id,
                                    parentId,
                                    atomicName,
                                    objectClass));
                    }
                }
                if (fullyReducedCaseInSensitiveExpression != null)
                {
                    ITrace trace = PlFactory.getInstance().getTrace();
                    ILocation loc = XfsConfiguration.getInstance().getXfsSearchLocation();
                    if (trace.levelIsActive(3, loc))
                    {
                        trace.message(3,
                                      loc,
                                      "[HierarchyObjectsTable.selectIdParentIdByDbExpression] Case insensitive post-filtering performed for database search: ",
                                      dbExpression,
                                      " - full db result: ", dbResultCount,
                                      ", filtered result: ", hierarchyData.size());
                    }
                }
            }
            finally
            {
                factory.getUtilities().closeStatement(stmt, rs);
            }
            
            return hierarchyData;
        }
        }
    }

    
    /**
     * Resolves an id to its full name recursively. It checks the cache first. On a miss it reads
     * the parent id and atomic name, recurses on the parent until a parent that is an area id,
     * appends the atomic name, then caches the name read-only. Clones are returned so callers can
     * extend them without changing cached entries.
     */
    private PcdName getNameById(PreparedStatement stmt, byte[] id) throws SQLException
    {
        PlBinaryId binaryId = new PlBinaryId(id);
        PcdName name        = (PcdName)idToName.getObject2(binaryId);
        if (name != null)
        {
            return (PcdName)name.clone();
        }
        
        //id unknown, read parent and name from table
        byte[] parentId;
        String atomicName;
        ResultSet rs = null;
        try
        {
            stmt.setBytes(1, id);        
            rs = stmt.executeQuery();
            if (rs.next() == false)
            {
               // A missing row ends the whole chain with `PcdRuntimeException`. `searchObjects`
               // catches this and counts the object as having no parent.
               throw new PcdRuntimeException("cannot read object with ID=" + binaryId);
            }
            parentId   = rs.getBytes(1);
            atomicName = PlUtilities.getInstance().shareString(rs.getString(2));
        }
        finally
        {
            // The result set is closed before recursing. The recursive call re-executes the same
            // statement, so this row's data has to be copied out first.
            if (rs != null)
            {
                rs.close();
            }
        }
        
        //id -> name lookup ok, now get parent name
        try
        {
            PcdName resultName;
            // For a parent that is an area id, for example a child "a" directly under an area, the
            // name is just "a" and no further lookup is done.
            if (PlBinaryId.isAreaId(parentId)) 
            {
                //area id is pseudo root - do not search parent of area id in table
                resultName = new PcdName(atomicName);
            }
            else
            {
                resultName = getNameById(stmt, parentId);
                resultName.add(atomicName);
            }
            
            // The name is made read-only before caching. The clone that is returned is what
            // callers such as `searchObjects` may extend.
            resultName.setReadOnly();
            idToName.cache(binaryId, resultName);
            return (PcdName)resultName.clone();
        }
        catch (InvalidNameException e)
        {
            throw new PlRuntimeException("Invalid name encountered", e);
        }
    }
    
    
    
    /**
     * Turns search rows into results that pair a full name with the class type. Names are built
     * through `getNameById`, which shares one prepared statement and the id-to-name cache across
     * all rows. Rows whose name cannot be built are logged, counted and removed afterwards. Any
     * `SQLException` is rethrown as `PlRuntimeException`.
     */
    public PlSearchResult[] searchObjects(Connection conn, int scope, PlNamespace namespace,
    		                               IExpression dbExpression, IExpression fullyReducedCaseInSensitiveExpression)
    {
        PlFactory factory = PlFactory.getInstance();
        PreparedStatement stmtSelectParent = null;
        PlSearchResult[] result;
        
        try
        {
            List<HierarchyData> hierarchyData = selectIdParentIdByDbExpression(conn, namespace,
                    scope, dbExpression, fullyReducedCaseInSensitiveExpression);
            
            int numObjects;
            int numObjectsWithoutParents = 0;
            numObjects = hierarchyData.size();
            result = new PlSearchResult[numObjects];

            // One statement serves every parent lookup in the loop. It is closed in `finally` even
            // when a lookup throws.
            stmtSelectParent = conn.prepareStatement(getSqlSelectParentIdNameById());
                        
            for (int i = 0; i < numObjects; i++)
            {
                HierarchyData resultHierarchyData = hierarchyData.get(i);
                byte[] parentId    = resultHierarchyData.parentId;
                String atomicName  = resultHierarchyData.atomicName;
                
                PcdName resultName;
                
                if (PlBinaryId.isAreaId(parentId)) 
                {
                    //area id is pseudo root - do not search parent of area id in table
                    try
                    {
                        resultName = new PcdName(atomicName);
                    }
                    catch (InvalidNameException e)
                    {
                        resultName = null;
                        numObjectsWithoutParents++;
                        factory.getTrace().severe(factory.getTraceLocationRead(),
                                "Invalid name encountered: ", e);
                    }
                }
                else
                {
                    try
                    {
                        // The returned name is a clone, so appending the child's atomic name
                        // leaves the cached parent name unchanged.
                        resultName = getNameById(stmtSelectParent, parentId);
                        resultName.add(atomicName);
                    }
                    catch (PcdRuntimeException e)
                    {
                        resultName = null;
                        numObjectsWithoutParents++;
                        factory.getTrace().severe(factory.getTraceLocationRead(),
                                "Search found object without parent", e);
                    }
                    catch (InvalidNameException e)
                    {
                        resultName = null;
                        numObjectsWithoutParents++;
                        factory.getTrace().severe(factory.getTraceLocationRead(),
                                "Invalid name encountered: ", e);
                    }
                }
                // A result is stored even when the name is null, so indexes stay aligned with
                // `hierarchyData` until the compaction below.
                result[i] = new PlSearchResult(resultName, resultHierarchyData.objectClass);
            }
                        
            // Compacts the array by dropping the null-name entries while keeping the order. For
            // example, 5 rows with 2 failures give an array of 3.
            if (numObjectsWithoutParents > 0)
            {
            	//need to clean up results
            	PlSearchResult[] cleanedUpResult = new PlSearchResult[numObjects - numObjectsWithoutParents];
            	int countCleanedUpResult = 0;
            	for (int i = 0; i < numObjects; i ++)
            	{
            		if (result[i].getName() != null)
            		{
            			cleanedUpResult[countCleanedUpResult] = result[i];
            			countCleanedUpResult++;
            		}
            	}
            	result = cleanedUpResult;
            }
        }
        catch (SQLException e)
        {
            throw new PlRuntimeException("unexpected SQLException searching for objects", e);
        }
        finally
        {
            factory.getUtilities().closeStatement(stmtSelectParent, null);
        }
            
        return result;
    }
    
    /**
     * Returns true only when a row with the id exists and its stored atomic name equals
     * `atomicName` exactly, case included. A missing row gives false, not an exception.
     */
    public boolean exists(Connection conn, byte[] id, String atomicName) throws SQLException
    {
        boolean exists = false;
        PlFactory factory = PlFactory.getInstance();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try
        {
            stmt = factory.getStmt(conn, getSqlSelectById());
            stmt.setBytes(1, id);
            rs = stmt.executeQuery();
            
            if (rs.next())
            {
                String readAtomicName = factory.getUtilities().shareString(rs.getString(HierarchyObjectsTable.NAME));
                if (readAtomicName.equals(atomicName))
                    exists = true;
            }    
        }
        finally
        {
            factory.getUtilities().closeStatement(stmt, rs);
        }
        
        return exists;
    }


	private String getSqlSelectById() 
	{
		return sqlSelectById;
	}
	
	private String getSqlSelectParentIdNameById() 
	{
		return sqlSelectParentIdNameById;
	}
	/**
	 * Converts a table column position to its placeholder in the UPDATE statement. The statement
	 * omits the id from SET, so every data column shifts down by one.
	 */
	private int getUpdatePlaceholderPos(int col)
	{
		return col-1;
	}
    
	/**
	 * Loads every direct child of `parentId` as a full object. Each child's name is built under
	 * `parentName`, and the given `parentId` is reused instead of being read back. The list is
	 * empty when there are no children.
	 */
	public List<HierarchyObject> selectByParentId(Connection conn, byte[] parentId, PcdName parentName)
			throws SQLException 
	{
	    Vector <HierarchyObject> result = new Vector<HierarchyObject>();
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectByParentId());
			stmt.setBytes(1, parentId);
			rs = stmt.executeQuery();
			
			while (rs.next())
			  {
			    byte[] id                  = rs.getBytes(1);
            	// Every value is read from the current row before the object is built. The
            	// statement is closed in `finally` whether or not a row fails.
            	byte[] subtreeSegmentRootId = rs.getBytes(HierarchyObjectsTable.SUBTREE_ROOT_ID);
                PlObjectType objType = factory.getObjectTypes().getObjectType(rs.getInt(HierarchyObjectsTable.OBJECT_TYPE));
                byte xfsType = (byte)rs.getInt(HierarchyObjectsTable.XFS_TYPE);
                String classType = getNullableStringShared(rs, HierarchyObjectsTable.CLASS_TYPE);    
                int namespace = rs.getInt(HierarchyObjectsTable.NAMESPACE_ID);  
                int deltaLinkState = rs.getInt(HierarchyObjectsTable.DELTA_LINK_STATE);
                
				String atomicName = factory.getUtilities().shareString(rs.getString(HierarchyObjectsTable.NAME));

				HierarchyObject hierarchyObj = new HierarchyObject(namespace,
                    id,
                    parentId,
                    factory.getUtilities().composePcdName(parentName, atomicName), objType,
                    xfsType,
                    classType, subtreeSegmentRootId, deltaLinkState);  
                result.add(hierarchyObj);
			  }
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
		return result;
	}
	
	
	
    private String getSqlSelectIdByParentIdName()
    {
        return sqlSelectIdByParentIdName;
    }
    
    private String getSqlSelectIdSubtreeIdByParentIdName()
    {
        return sqlSelectIdSubtreeIdByParentIdName;
    }

    
    public String getSqlInsert()
    {
        return sqlInsert;
    }	

	private String getSqlSelectByParentId() 
	{
		return sqlSelectByParentId;
	}
	
	/**
	 * Pairs an object id with its subtree root id as returned by
	 * `selectIdSubtreeIdByParentIdName`.
	 */
	class IdSubtreeRootId
	{
		final byte[] id;
		final byte[] subtreeRootId;
		IdSubtreeRootId(byte[] actId, byte[] actSubtreeRootId)
		{
			id = actId;
			subtreeRootId = actSubtreeRootId;
		}
	}

	/**
	 * Looks up the id of the child named `atomicName` under `parentId`. The name is compared by
	 * the database. Only the first matching row is used, and `PlException` is thrown when none
	 * matches.
	 */
	public byte[] selectIdByParentIdName(Connection conn, byte[] parentId, String atomicName)
			throws PlException, SQLException 
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = factory.getStmt(conn, getSqlSelectIdByParentIdName());
			stmt.setBytes(1, parentId);
			stmt.setString (2, atomicName);
			

			rs = stmt.executeQuery();						
			if (!rs.next())
			{
				throw new PlException("There is no object with parentId = " + PlBinaryId.byteArrayToString(parentId) 
				                      + " and atomicName = " + atomicName);
			} 
			byte[] id = rs.getBytes(1);
			return id;
		}
		finally
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	/**
	 * Same lookup as `selectIdByParentIdName`, but it also returns the row's subtree root id in
	 * one query.
	 */
	public IdSubtreeRootId selectIdSubtreeIdByParentIdName(Connection conn,
			byte[] parentId, String atomicName) throws PlException, SQLException {
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			stmt = factory.getStmt(conn, getSqlSelectIdSubtreeIdByParentIdName());
			stmt.setBytes(1, parentId);
			stmt.setString(2, atomicName);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new PlException("There is no object with parentId = "
						+ parentId + " and atomicName = " + atomicName);
			}
			byte[] id = rs.getBytes(1);
			byte[] subtreeId = rs.getBytes(HierarchyObjectsTable.SUBTREE_ROOT_ID);
			return new IdSubtreeRootId(id, subtreeId);
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}
	}
	
	/**
	 * Loads every row of one subtree segment into nodes. Each node is put into the caller's
	 * `nodesMap` keyed by id, and an existing entry with the same id is replaced. Nodes are not
	 * linked to each other here. Names hold only the atomic name, and the subtree root is set from
	 * `rootId`. The result is the node whose id equals `rootId`, or null if that row is not in the
	 * segment.
	 */
	public SubtreeNode selectSubtree(Connection conn, byte[] rootId, Map<PlBinaryId, SubtreeNode> nodesMap)
			throws SQLException 
	{
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		SubtreeNode rootNode = null;
		try {
			stmt = factory.getStmt(conn, getSqlSelectBySubtreeSegmentRootId());
			stmt.setBytes(HierarchyObjectsTable.WHERE_SUBTREE_SEGMENT_ROOT, rootId);
			rs = stmt.executeQuery();
			
			PlObjectTypes types = factory.getObjectTypes();
			while (rs.next()) {
				byte[] id = rs.getBytes(1);
                PlObjectType objType = factory.getObjectTypes().getObjectType(rs.getInt(HierarchyObjectsTable.OBJECT_TYPE));
				byte[] parentId = rs.getBytes(HierarchyObjectsTable.PARENT_ID);
				String atomicName = factory.getUtilities().shareString(rs.getString(HierarchyObjectsTable.NAME));
				byte xfsType = (byte)rs.getInt(HierarchyObjectsTable.XFS_TYPE);
				String classType = getNullableStringShared(rs, HierarchyObjectsTable.CLASS_TYPE);   
				int namespace = rs.getInt(HierarchyObjectsTable.NAMESPACE_ID);  
                int deltaLinkState = rs.getInt(HierarchyObjectsTable.DELTA_LINK_STATE);
                
                HierarchyObject hierarchyObj = new HierarchyObject(namespace,
                    id,
                    parentId,
                    factory.getUtilities().composePcdName(null, atomicName), objType, xfsType,
                    classType, rootId, deltaLinkState);
                // Only two object types become nodes. Any other type throws from
                // `getObjectWithoutAttributes`, and by then `nodesMap` may already contain earlier
                // rows.
                SubtreeNode node = new SubtreeNode(getObjectWithoutAttributes(types, hierarchyObj));

				// gather root of subtree if found
				if (Arrays.equals(id, rootId)) {
					rootNode = node;
				}

				nodesMap.put(new PlBinaryId(id), node);
			}

			return rootNode;
		} finally {
			factory.getUtilities().closeStatement(stmt, rs);
		}	
	}


	private String getSqlSelectBySubtreeSegmentRootId() {
		return sqlSelectBySubtreeSegmentRootId;
	}
	/**
	 * Wraps a hierarchy object as a context or a relation according to its object type. Every
	 * other type throws `PlRuntimeException`.
	 */
	private PlObject getObjectWithoutAttributes(PlObjectTypes objTypes,
		HierarchyObject hierarchyObject) {
		if (hierarchyObject.getObjectType().equals(
		objTypes.getStandardObjectType()))
		return new PlContext(hierarchyObject);
		if (hierarchyObject.getObjectType().equals(
		objTypes.getRelationObjectType()))
		return new PlRelation(hierarchyObject);
		throw new PlRuntimeException("PlFactory.getObject: for this object type not yet implemented");
	}
	
	/**
	 * Collects the distinct object type ids other than 0 found in one subtree segment. The set is
	 * empty when the segment holds none.
	 */
	public Set<Integer> selectNonStandardObjectTypeIdsInSubtree(Connection conn,
			byte[] subtreeSegmentRootId) throws SQLException 
	{
        Set<Integer> result = new HashSet<Integer>();
		PlFactory factory = PlFactory.getInstance();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try 
		{
			stmt = factory.getStmt(conn, getSqlSelectNonStandardObjectTypesBySubtreeSegmentRootId());
			stmt.setBytes(1, subtreeSegmentRootId);
			rs = stmt.executeQuery();
			
			while (rs.next()) 
			{
				Integer objType = factory.getUtilities().getInteger(rs.getInt(1));
				result.add(objType);
			}

			return result;
		} 
		finally 
		{
			factory.getUtilities().closeStatement(stmt, rs);
		}	
	}

	private String getSqlSelectNonStandardObjectTypesBySubtreeSegmentRootId() {
		return sqlSelectNonStandardObjectTypesBySubtreeSegmentRootId;
	}


    /**
     * Before `initialize` the cache is null, so this call does nothing and the size is lost. After
     * `initialize` it resizes the live cache.
     */
    public void setMaxIdToNameCacheSize(int size)
    {
        if (idToName != null)
        {
            idToName.setMaxCacheSize(size);
        }
    }
    
    /**
     * Requires `initialize` to have run, since it reads the cache directly without a null check.
     */
    public int getMaxIdToNameCacheSize()
    {
        return idToName.getMaxCacheSize();
    }

}
