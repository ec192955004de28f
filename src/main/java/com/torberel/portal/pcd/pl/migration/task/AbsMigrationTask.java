/*
 * Base class for migration steps: execute() sets up shared static state (logger, config, name and
 * byte-array id caches, progress counters) on the first call of any task and then hands control to
 * the subclass's doExecute(). Each call advances the shared progress counter and compares it with
 * the counter stored in the version-info table, so steps finished in an earlier run are skipped
 * and each newly finished step is recorded with markComplete. Subclasses use the protected helpers
 * to close statements, look up names and binary ids, compose fixed-width strings, write padded
 * trace lines and query the min and max object id of the old objects table. All of these helpers
 * need init() to have run first.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.torberel.portal.pcd.gl.PcdRuntimeException;
import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;
import com.torberel.portal.pcd.pl.migration.IMigrationTask;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;
import com.torberel.portal.pcd.pl.migration.utils.IdBytearrayMappingCache;
import com.torberel.portal.pcd.pl.migration.utils.IdNameMappingCache;
import com.torberel.portal.pcd.pl.migration.utils.ProgressCounter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Superclass of Migration Tasks providing DB, name and tracing utilities.
 */
public abstract class AbsMigrationTask implements IMigrationTask {
  /**
   * Chosen once in init(): it writes to the SAP logging category when both category and location
   * are set, otherwise to standard output.
   */
  private static Logger logger;                              // used for output
  private static final String SPACES =
    "                                   ";                    // padding for trace output
  private static PlUtilities utilities;
  private static Category logCategory;
  private static Location traceLocation;
  /**
   * Captured in init; it supplies the table names used by the static queries below.
   */
  private static PcdMigrationConfig config;
  private static IdNameMappingCache idNameMappingCache;     // caches mapping longId<->Name
  private static IdBytearrayMappingCache idBytearrayMappingCache;  // caches mapping longId->byteArrayId
  /**
   * Progress stored by an earlier run and read in init; a task whose position does not go beyond
   * it is skipped.
   */
  private static ProgressCounter oldProgressCounter;
  /**
   * Shared by all tasks and incremented once per execute() call, so its value marks the current
   * task's position in the whole run.
   */
  protected static ProgressCounter progressCounter;
  /**
   * Static, so only the first execute() call on any task instance runs init, and later instances
   * reuse the shared state.
   */
  private static boolean initialized = false;
  /**
   * Set only on the instance whose execute() ran init, and only that instance deletes the stored
   * progress counter after finishing.
   */
  private boolean initializedHere = false;

  public void execute(PcdMigrationContext migrationContext) {
    try {
      if (!initialized) {
        init(migrationContext);
        initialized = true;
        initializedHere = true;
      }
      // The counter is incremented before the comparison, so a task whose position is at or before
      // the stored progress is treated as finished in an earlier run.
      progressCounter.increment();
      if (progressCounter.compareTo(oldProgressCounter) <= 0) {
        trace("Task already processed. Skipping...");
        // task has already be processed (during former migration step(s)) - no further processing this time
        return;
      }
      trace("Task Begin");
      doExecute(migrationContext);
      trace("Task Done");
      // Recorded only after doExecute returned, so a task that fails is not marked and runs again
      // on the next attempt.
      progressCounter.markComplete(migrationContext.getConnection(), config.getEpVersionInfo());
      // Removing the counter here means a complete successful run leaves no stored progress
      // behind.
      if (initializedHere) {
        cleanup(migrationContext);
      }
    }
    catch (SQLException e) {
      // SQL failures are rethrown unchecked, and the failed task is not marked complete.
      throw new PcdRuntimeException(e);
    }
  }

  /**
   * Task body; it runs only when the progress check finds the task has not completed before.
   */
  protected abstract void doExecute(PcdMigrationContext migrationContext) throws SQLException;

  /**
   * The simple class name is shown in trace lines and also sets the width of their task column.
   */
  protected String getTaskName() {
    return getClass().getSimpleName();
  }

  /*
   * --------------------------------------------------------------------
   * ----------------------------- DB utilities -------------------------
   * --------------------------------------------------------------------
   */
  protected static void closeStatement(PreparedStatement stmt, ResultSet rs) {
    utilities.closeStatement(stmt, rs);
  }

  protected static void closeStatement(PreparedStatement stmt) {
    utilities.closeStatement(stmt);
  }

  protected static void closeResultSet(ResultSet rs) {
    // A null statement is passed so that only the result set is closed.
    utilities.closeStatement(null, rs);
  }

  /*
   * --------------------------------------------------------------------
   * ------------------------------- Name utils -------------------------
   * --------------------------------------------------------------------
   */
  /**
   * gets name (for a given longId) from old DB entries for which the longId is the unique key
   *
   * @param conn connection
   * @param id longId, unique key of returned entry
   * @return name
   * @throws SQLException
   */
  protected static String getName(Connection conn, long id) throws SQLException {
    // The lookup goes through the shared cache built in init over the old objects table.
    return idNameMappingCache.getName(conn, id);
  }

  /**
   * gets name (for a given longId) from old DB entries for which the combination of longId, parentLongId and atomicName
   * is the unique key
   *
   * @param conn connection
   * @param id longId
   * @param parentId parentLongId
   * @param atomicName atomicName
   * @return name
   * @throws SQLException
   */
  protected static String getName(Connection conn, long id, long parentId, String atomicName) throws SQLException {
    return idNameMappingCache.getName(conn, id, parentId, atomicName);
  }

  protected static byte[] getBytearrayToLongIdViaCache(Connection conn, long id) throws SQLException {
    // Maps an old long id to its new binary id through the shared cache over the temporary
    // id-mapping table.
    return idBytearrayMappingCache.getBytearrayToLongId(conn, id);
  }

  protected static void clearBytearrayToLongIdCache() {
    // The cache is static, so clearing it affects every task.
    idBytearrayMappingCache.clear();
  }

  /**
   * Pads shortStr with spaces to exactly maxLengthShortStr characters, appends addStr and strips
   * trailing spaces; e.g. (5, "ab", "cd") gives "ab   cd", while a null addStr returns shortStr
   * with only its trailing spaces removed.
   */
  protected static String composeString(int maxLengthShortStr, String shortStr, String addStr) {
    String completeStr;

    if (addStr == null) {
      completeStr = shortStr;
    }
    else {
      completeStr = addPossibleSpaces(maxLengthShortStr, shortStr) + addStr;
    }
    return removeTrailingSpaces(completeStr);
  }

  /**
   * Each recursive call drops one trailing space; an input that is null, empty or made only of
   * spaces ends as null, not as an empty string.
   */
  private static String removeTrailingSpaces(String str) {
    if (str == null || str.length() == 0) {
      return null;
    }
    if (str.charAt(str.length() - 1) == ' ') {
      return removeTrailingSpaces(str.substring(0, str.length() - 1));
    }
    else {
      return str;
    }
  }

  /**
   * Each recursive call appends one space until the length matches; a shortStr already longer than
   * the limit raises PlRuntimeException.
   */
  private static String addPossibleSpaces(int maxLengthShortStr, String shortStr) {
    if (shortStr.length() == maxLengthShortStr) {
      return shortStr;
    }
    if (shortStr.length() > maxLengthShortStr) {
      throw new PlRuntimeException("shortStr.length()=" + shortStr.length() + ", but maxLengthShortStr="
        + maxLengthShortStr);
    }
    else {
      return addPossibleSpaces(maxLengthShortStr, shortStr + " ");
    }
  }

  /*
   * --------------------------------------------------------------------
   * ------------------------------ tracing utils -----------------------
   * --------------------------------------------------------------------
   */
  protected void trace(String msg) {
    trace(0, msg);
  }

  /**
   * Builds one line: a timestamp, the overall progress counter in brackets, then a bracketed task
   * column indented by the current counter index and padded to the width of SPACES, then the
   * indent and the message. E.g. with counter index 2 and task name CleanupTask (11 characters)
   * the column holds 2 spaces, the name and SPACES.length() - 13 spaces; a longer name gets no
   * padding.
   */
  protected void trace(int indent, String msg) {
    StringBuffer message = new StringBuffer();
    message.append(new Date());
    message.append(": [");
    message.append(progressCounter.getString());      // progressCounter for all migration steps together
    message.append("] ");
    message.append("[");
    message.append(SPACES.substring(0, progressCounter.getCurrentCounterIndex()));   // see for which migration step we are
    message.append(getTaskName());    // name of current task
    int endIndex = SPACES.length() - getTaskName().length() - progressCounter.getCurrentCounterIndex();
    if (endIndex>0) {
      message.append(SPACES.substring(0,endIndex));
    }
    message.append("] ");
    // The indent is capped at the length of SPACES so that the substring stays within the string.
    if (indent > SPACES.length()) {
      message.append(SPACES);
    }
    else {
      message.append(SPACES.substring(0, indent));
    }
    message.append(msg);
    logger.log(message.toString());
  }

  /*
   * --------------------------------------------------------------------
   * ----------------------- old DB utilities ---------------------------
   * --------------------------------------------------------------------
   */
  protected static long getMinObjectId(Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.prepareStatement("SELECT MIN(ID) FROM " + config.getEpObjectsOld());
      rs = stmt.executeQuery();
      // An aggregate without GROUP BY returns one row even for an empty table, so this branch only
      // guards against a missing row.
      if (!rs.next()) {
        throw new PlRuntimeException("MIN query does not have a result");
      }
      long min = rs.getLong(1);
      return min;
    }
    finally {
      closeStatement(stmt, rs);
    }
  }

  /**
   * Upper bound of the id range; an empty table likewise gives 0.
   */
  protected static long getMaxObjectId(Connection conn) throws SQLException {
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      stmt = conn.prepareStatement("SELECT MAX(ID) FROM " + config.getEpObjectsOld());
      rs = stmt.executeQuery();
      if (!rs.next()) {
        throw new PlRuntimeException("MAX query does not have a result");
      }
      long max = rs.getLong(1);
      return max;
    }
    finally {
      closeStatement(stmt, rs);
    }
  }

  protected static PlUtilities getUtilities() {
    return utilities;
  }

  /**
   * Fills every static field the helpers rely on, and reads the stored progress counter from the
   * version-info table before any task body runs, so that execute has a value to compare against.
   */
  private void init(PcdMigrationContext migrationContext) throws SQLException {
    utilities = PlUtilities.getInstance();
    logCategory = migrationContext.getLogCategory();
    traceLocation = migrationContext.getTraceLocation();
    config = migrationContext.getConfig();
    idNameMappingCache = new IdNameMappingCache(migrationContext.getConfig().getEpObjectsOld());
    idBytearrayMappingCache = new IdBytearrayMappingCache(migrationContext.getConfig().getEpTmpIdMapping());
    progressCounter = new ProgressCounter();
    oldProgressCounter = ProgressCounter.readProgressCounter(migrationContext.getConnection(), migrationContext
      .getConfig().getEpVersionInfo());

    if (logCategory != null && traceLocation != null) {
      logger = new Logger() {
        public void log(String message) {
          logCategory.infoT(traceLocation, message);
        }
      };
    }
    else {
      logger = new Logger() {
        public void log(String message) {
          System.out.println(message);
        }
      };
    }
  }

  /**
   * Deletes the stored progress counter row, so a later run starts again from the first task.
   */
  private void cleanup(PcdMigrationContext migrationContext) throws SQLException {
    ProgressCounter.deleteProgressCounter(migrationContext.getConnection(), migrationContext.getConfig()
      .getEpVersionInfo());
  }

  private interface Logger {
    void log(String message);
  }
}
