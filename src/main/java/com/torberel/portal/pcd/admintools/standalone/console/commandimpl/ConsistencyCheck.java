/*
 * Runs six database consistency checks through the DbUtilities singleton and writes a
 * comma-separated report to a new file under logs, returning one summary message per check. Each
 * check that finds rows logs them with a type prefix and adds them to a running total. A
 * SQLException during the checks stops the run and returns the messages gathered so far. A second
 * phase appends version output and, for each check that found something, a table that resolves raw
 * ids to unit paths, object paths and attribute names, all formatted by logResult.
 */
package com.torberel.portal.pcd.admintools.standalone.console.commandimpl;

import com.torberel.portal.pcd.admintools.plbrowser.util.AnalysisData;
import com.torberel.portal.pcd.admintools.standalone.console.Command;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerConsole;
import com.torberel.portal.pcd.admintools.standalone.console.TestLoggerDataFile;
import com.torberel.portal.pcd.admintools.standalone.plbrowser.DbUtilities;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlFactory;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.naming.InvalidNameException;

/**
 * <p>Description:the class searches the database for different types of inconsistencies
 * and redundancies</p>
 */

public class ConsistencyCheck implements CommandExecutable
{
    /**
     * Each constant is written by logResult as the first field of every row of one check, so rows
     * from different checks can be told apart in the single result file.
     */
    public static final String PREFIX_PARENTLESS = "ParentlessObjects";
    public static final String PREFIX_NAMELESS = "NamelessAttributes";
    public static final String PREFIX_OBJECTLESS = "ObjectlessAttributes";
    public static final String PREFIX_OBJECTLESSUNIT = "ObjectlessUnitAttributes";
    public static final String PREFIX_OBJECTLESSREL = "ObjectlessRelationAttributes";
    public static final String PREFIX_ATTRIBUTELESS = "AttributelessValues";

    public ConsistencyCheck()
    {
    }

    public List<String> execute(Command aCommandObject)
    {
        // Left unassigned on purpose: the second phase reads them, which compiles only because the
        // SQLException handler returns before that phase.
        AnalysisData parentLess;
        AnalysisData nameLess;
        AnalysisData objectLess;
        AnalysisData objectLessUnit;
        AnalysisData objectLessRel;
        AnalysisData attributeLess;
        AnalysisData data = null;

        List<String> messages = new ArrayList<>();
        TestLoggerConsole console = TestLoggerConsole.getInstance();
        DbUtilities utilities = DbUtilities.getInstance();
        // Milliseconds since the epoch make the file name differ per run, giving
        // logs/ConsistencyCheckResult<millis>.csv.
        long time = new Date().getTime();
        TestLoggerDataFile logger =
                TestLoggerDataFile.getInstance("logs" + File.separatorChar +
                                               "ConsistencyCheckResult" + time +
                                               ".csv", true);
        try
        {
            // The lock count is logged before the checks and again at the very end, so the report
            // shows whether locks changed while it ran.
            int numLocks = utilities.doFindLocks().getData().size();
            if (numLocks == 0)
                logger.writeln("No locks found");
            else
                logger.writeln("Number of current locks: " + numLocks);


            logger.writeln("***************** Starting inconcistency checks *****************");

            // Sums the row counts of all six checks; for example, 3 parent-less objects and 2
            // name-less attributes give 5, and 0 selects the "No" line.
            int numViolations = 0;

            // Parent-less objects

            console.writeln("Starting to search parent-less objects");
            // Every check follows the same pattern: query, add a found or not-found message, and
            // log rows only when the result is non-empty.
            parentLess = utilities.doFindParentlessObjects();
            List<List<String>> result = parentLess.getData();
            if (result.isEmpty())
                messages.add("No parent-less objects found");
            else
            {
                messages.add("" + result.size() + " parent-less objects found");
                numViolations += result.size();
                logResult(logger, parentLess, PREFIX_PARENTLESS);
            }

            // object-less attributes

            console.writeln("Starting to search object-less attributes");
            objectLess = utilities.doFindObjectlessAttributes();
            result = objectLess.getData();
            if (result.isEmpty())
                messages.add("No object-less attributes found");
            else
            {
                messages.add("" + result.size() + " object-less attributes found");
                numViolations += result.size();
                logResult(logger, objectLess, PREFIX_OBJECTLESS);
            }

            // object-less unit attributes

            console.writeln("Starting to search object-less unit attributes");
            objectLessUnit = utilities.doFindObjectlessUnitAttributes();
            result = objectLessUnit.getData();
            if (result.isEmpty())
                messages.add("No object-less unit attributes found");
            else
            {
                messages.add("" + result.size() + " object-less unit attributes found");
                numViolations += result.size();
                logResult(logger, objectLessUnit, PREFIX_OBJECTLESSUNIT);
            }

            // object-less relation attributes

            console.writeln("Starting to search object-less relation attributes");
            objectLessRel = utilities.doFindObjectlessRelationAttributes();
            result = objectLessRel.getData();
            if (result.isEmpty())
                messages.add("No object-less relation attributes found");
            else
            {
                messages.add("" + result.size() + " object-less relation attributes found");
                numViolations += result.size();
                logResult(logger, objectLessRel, PREFIX_OBJECTLESSREL);
            }

            // attribute-less attribute values

            console.writeln("Starting to search header-less attribute values");
            // The console says "header-less", but the message and prefix call these attribute-less
            // values; they are the same query.
            attributeLess = utilities.doFindAttributelessValues();
            result = attributeLess.getData();
            if (result.isEmpty())
                messages.add("No attribute-less values found");
            else
            {
                messages.add("" + result.size() + " attribute-less values found");
                numViolations += result.size();
                logResult(logger, attributeLess, PREFIX_ATTRIBUTELESS);
            }

            // nameless attributes

            console.writeln("Starting to search name-less attributes");
            nameLess = utilities.doFindNamelessAttributes();
            result = nameLess.getData();
            if (result.isEmpty())
                messages.add("No name-less attributes found");
            else
            {
                messages.add("" + result.size() + " name-less attributes found");
                numViolations += result.size();
                logResult(logger, nameLess, PREFIX_NAMELESS);
            }

            if (numViolations > 0)
                logger.writeln("Total number of insonsistencies found: " + numViolations);
            else
                logger.writeln("No insonsistencies were found");


            logger.writeln("***************** Ending inconcistency checks *****************");
        }
        catch(SQLException e)
        {
            // Only messages gathered before the failure are returned; the closing lines of the log
            // are not written on this path.
            messages.add("SQL Exception: " + e.getMessage());
            return(messages);
        }

        logger.writeln("");
        logger.writeln("");

        // Write additional information

        console.writeln("Starting to collect additional information");
        logger.writeln("******************* Additional information ******************* ");

        // Version is run with a null command, and its lines go only into the log file, not into
        // the returned messages.
        List<String> versionInfo = (new Version()).execute(null);
        for(int i = 0; i < versionInfo.size(); i++)
            logger.writeln(versionInfo.get(i));

        try
        {

            /*
             * Recreate objects->units of the search for parent-less parents
             */

            if (!parentLess.getData().isEmpty())
            {
                // Each detail section is guarded by the same isEmpty test as the check above, so a
                // table appears only for checks that reported rows.
                logger.writeln("");
                logger.writeln("Parent-less objects in units");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = parentLess.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    String id = line.get(0);
                    // Parent-less rows carry the object id in column 0 and the subtree root id in
                    // column 1. This parse sits outside the inner try, so a malformed id ends the
                    // whole second phase through the outer catch.
                    byte[] subtreeId = PlBinaryId.stringToByteArray(line.get(1));

                    String path;
                    try
                    {
                        // An InvalidNameException from getPath does not stop the table; the unit
                        // column just shows <Unknown>.
                        path =
                                utilities.getPath(new PlBinaryId(subtreeId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        path = "<Unknown>";
                    }
                    List<String> row = new ArrayList<>();
                    row.add(id);
                    row.add(path);

                    rows.add(row);
                }

                // The header names match the two values added to each row: the object id and the
                // unit path.
                data = new AnalysisData("Objects to Units",
                                        rows,
                                        new String[] {"Object ID", "Unit Name"});

                logResult(logger, data, null);
            }

            /*
             * Write second level of parent-less object
             */

            if (!parentLess.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Children of parent-less objects");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = parentLess.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    String id = line.get(0);
                    // For every parent-less object, its recursive children are fetched with a
                    // separate query; data is only a temporary here and is replaced by the
                    // combined table below.
                    data = utilities.doFindChildrenRecursive(PlBinaryId.stringToByteArray(id));
                    List<List<String>> childData = data.getData();
                    for (int i = 0; i < childData.size(); i++)
                    {
                        List<String> row = new ArrayList<>();
                        // Each child row is prefixed with the parent-less id, so the child's own
                        // columns follow it; the header below expects three child columns.
                        row.add(id);

                        List<String> actRow = childData.get(i);
                        row.addAll(actRow);
                        rows.add(row);
                    }
                }

                data = new AnalysisData("Children of parent-less objects",
                                        rows,
                                        new String[] {"Parent-less parent ID", "Child ID", "Child Name", "Direct parent"});

                logResult(logger, data, null);
            }

            /*
             * Recreate object-less attributes to units
             */

            if (!objectLess.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Object-less attributes in units");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = objectLess.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    String attrId = line.get(1);
                    // A header row is ID, ATTR_NAME_NUM, DELTA_LINK_TYPE, SUBTREE_ROOT_ID, ...: the
                    // attribute id is column 1, the unit path comes from column 3.
                    byte[] subtreeId = PlBinaryId.stringToByteArray(line.get(3));

                    String path;
                    try
                    {
                        // Unit path failures are marked <Unknown>, while attribute name failures
                        // below use lowercase <unknown>, so the two cases stay apart in the
                        // output.
                        path =
                                utilities.getPath(new PlBinaryId(subtreeId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        path = "<Unknown>";
                    }

                    String attrName;
                    try
                    {
                        byte[] attributeId = PlBinaryId.stringToByteArray(attrId);
                        // A NumberFormatException from parsing the id or from the name lookup
                        // marks only this row's name as unknown and the loop goes on.
                        attrName = PlFactory.getInstance().getAttribteNameFromId(attributeId);
                    }
                    catch(NumberFormatException e)
                    {
                        attrName = "<unknown>";
                    }

                    List<String> row = new ArrayList<>();
                    row.add(attrId);
                    row.add(attrName);
                    row.add(path);

                    rows.add(row);
                }

                data = new AnalysisData("Object-less Attributes to Units",
                                        rows,
                                        new String[] {"Attribute ID", "Attribute name", "Unit Name"});

                logResult(logger, data, null);
            }

            /*
             * Recreate object-less unit attributes
             */

            if (!objectLessUnit.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Object-less unit attribute names");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = objectLessUnit.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    // Object-less unit attribute rows give the unit id in column 0 and the
                    // attribute id in column 1; only the id and the resolved name are written.
                    String unitId = line.get(0);
                    String attrId = line.get(1);

                    String attrName;
                    try
                    {
                        byte[] attributeId = PlBinaryId.stringToByteArray(attrId);
                        attrName = PlFactory.getInstance().getAttribteNameFromId(attributeId);
                    }
                    catch(NumberFormatException e)
                    {
                        attrName = "<unknown>";
                    }

                    List<String> row = new ArrayList<>();
                    row.add(unitId);
                    row.add(attrName);

                    rows.add(row);
                }

                data = new AnalysisData("Object-less Unit Attributes",
                                        rows,
                                        new String[] {"Unit ID", "Attribute name"});

                logResult(logger, data, null);
            }

            /*
             * Recreate object-less relations attributes to units
             */

            if (!objectLessRel.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Object-less Relation attributes in units");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = objectLessRel.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    String relationId = line.get(0);
                    // Relation rows carry the relation id in column 0 and the subtree root id in
                    // column 1, in the same layout as parent-less rows.
                    byte[] subtreeId = PlBinaryId.stringToByteArray(line.get(1));

                    String path;
                    try
                    {
                        path =
                                utilities.getPath(new PlBinaryId(subtreeId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        path = "<Unknown>";
                    }

                    List<String> row = new ArrayList<>();
                    row.add(relationId);
                    row.add(path);

                    rows.add(row);
                }

                data = new AnalysisData("Object-less Relation Attributes to Units",
                                        rows,
                                        new String[] {"Relation ID", "Unit Name"});

                logResult(logger, data, null);
            }

            /*
             * Recreate attribute-less values to units
             */

            if (!attributeLess.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Attribute-less values in units");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                Iterator<List<String>> it = attributeLess.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    // Attribute-less value rows use column 0 for the object id, column 1 for the
                    // attribute id and column 4 for the subtree root. These parses are outside the
                    // per-field try blocks, so a malformed id aborts the remaining sections.
                    byte[] objectId = PlBinaryId.stringToByteArray(line.get(0));
                    String attrId = line.get(1);
                    byte[] subtreeId = PlBinaryId.stringToByteArray(line.get(4));

                    String unitName;
                    try
                    {
                        unitName =
                                utilities.getPath(new PlBinaryId(subtreeId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        unitName = "<Unknown>";
                    }

                    String objectName;
                    try
                    {
                        // The object id is resolved with the same getPath call as the unit, so the
                        // object column shows a full path rather than a bare name.
                        objectName =
                                utilities.getPath(new PlBinaryId(objectId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        objectName = "<Unknown>";
                    }

                    String attrName;
                    try
                    {
                        byte[] attributeId = PlBinaryId.stringToByteArray(attrId);
                        attrName = PlFactory.getInstance().getAttribteNameFromId(attributeId);
                    }
                    catch(NumberFormatException e)
                    {
                        attrName = "<unknown>";
                    }

                    List<String> row = new ArrayList<>();
                    row.add(attrId);
                    row.add(attrName);
                    row.add(objectName);
                    row.add(unitName);

                    rows.add(row);
                }

                data = new AnalysisData("Attribute-less values to Units",
                                        rows,
                                        new String[] {"Attribute ID", "Attribute name", "Object Name", "Unit Name"});

                logResult(logger, data, null);
            }

            /*
             * Recreate nameless attributes to units including the additional value header
             */

            if (!nameLess.getData().isEmpty())
            {
                logger.writeln("");
                logger.writeln("Nameless attributes in object and units");
                logger.writeln("");

                List<List<String>> rows = new ArrayList<>();

                // The nameless rows only decide whether this section runs; its rows come from a
                // separate query whose columns are attribute id, the second value, object id and
                // subtree root id.
                AnalysisData origData = utilities.doFindObjectsWithNamelessAttributes();
                Iterator<List<String>> it = origData.getData().iterator();
                while (it.hasNext())
                {
                    List<String> line = it.next();
                    byte[] attrId = PlBinaryId.stringToByteArray(line.get(0));
                    String hv = line.get(1);
                    byte[] objectId = PlBinaryId.stringToByteArray(line.get(2));
                    byte[] subtreeId = PlBinaryId.stringToByteArray(line.get(3));

                    String unitName;
                    try
                    {
                        unitName =
                                utilities.getPath(new PlBinaryId(subtreeId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        unitName = "<Unknown>";
                    }

                    String objectName;
                    try
                    {
                        objectName =
                                utilities.getPath(new PlBinaryId(objectId)).
                                toString();
                    }
                    catch(InvalidNameException e)
                    {
                        objectName = "<Unknown>";
                    }


                    List<String> row = new ArrayList<>();
                    // The attribute and object ids are parsed to byte arrays for lookup and
                    // written back through byteArrayToString for the report.
                    row.add(PlBinaryId.byteArrayToString(attrId));
                    row.add(hv);
                    row.add(PlBinaryId.byteArrayToString(objectId));
                    row.add(objectName);
                    row.add(unitName);

                    rows.add(row);
                }

                data = new AnalysisData("Nameless attributes in objects and units",
                                        rows,
                                        new String[] {"Attribute ID", "Header/Value", "Object ID", "Object Name", "Unit Name"});

                logResult(logger, data, null);
            }


            logger.writeln("");
            // Second lock count, written last so the report ends with the lock state after the
            // run.
            int numLocks = utilities.doFindLocks().getData().size();
            if (numLocks == 0)
                logger.writeln("No locks found");
            else
                logger.writeln("Number of current locks: " + numLocks);

        }
        catch(Exception e)
        {
            // Any exception here, including a malformed id or a failing query, skips the rest of
            // the additional sections, but the check results already logged stay valid.
            logger.writeln("Caution: Unexpected Exception writing the additional information: " +
                           e.getMessage());
            messages.add("Exception while writing additional information; check was done, though");
        }

        // This footer is reached both after a complete second phase and after the catch above.
        logger.writeln("");
        logger.writeln("******************* End of Analysis ******************* ");
        return(messages);
    }

    /**************************************************************************
     * Writes the data as comma separated lines, optionally prefixed by the
     * inconsistency type.
     *
     * @param logger TestLoggerDataFile
     * @param data AnalysisData
     * @param prefix String, may be null
     */

    private void logResult(TestLoggerDataFile logger, AnalysisData data, String prefix)
    {
        // The header comes from getColumNames and the rows from getData, so the caller must keep
        // both consistent in column count.
        List<List<String>> result = data.getData();
        String[] columns = data.getColumNames();

        // With a prefix, an extra leading header column is added. For example, columns {"A","B"}
        // with prefix "ParentlessObjects" and row [x,y] give the header "Inconsistency type,A,B"
        // and the line "ParentlessObjects,x,y".
        String header = "";
        if (prefix != null)
            header = "Inconsistency type,";

        for(int i = 0; i < columns.length; i++)
        {
            header += columns[i];
            if (i < (columns.length - 1))
                header += ',';
        }

        logger.writeln(header);
        StringBuffer sb = new StringBuffer();

        Iterator<List<String>> it = result.iterator();
        while (it.hasNext())
        {
            // The buffer is reused for every row, so clearing it first keeps each line from
            // carrying the previous row's text.
            sb.setLength(0);
            List<String> line = it.next();
            if (prefix != null)
            {
                sb.append(prefix);
                sb.append(',');
            }
            Iterator<String> lit = line.iterator();
            while (lit.hasNext())
            {
                // Values are joined without quoting, so a value that contains a comma spreads over
                // more than one field in the output.
                sb.append(lit.next());
                if (lit.hasNext())
                    sb.append(',');
            }
            logger.writeln(sb.toString());
        }
    }
}
