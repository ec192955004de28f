package com.torberel.portal.pcd.pl.migration.utils;

import com.torberel.portal.pcd.pl.PlRuntimeException;
import com.torberel.portal.pcd.pl.PlUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ProgressCounter implements Comparable<ProgressCounter> {
  private static final int PROGRESS_COUNTER_ID = 1000;
  private static final String INITIAL_STATUS = "00.00.00.00";
  private static final String DONE_STATUS = "99.00.00.00";
  /**
   * Not used by this class.
   */
  public final static String READY = "10000";
  
  private List<Integer> counters = new ArrayList<Integer>();
  private int index = 0;
  private String counterString;

  public ProgressCounter(String counterString) {
    setString(counterString);
  }

  public ProgressCounter() {
    this(INITIAL_STATUS);
  }
  
  /**
   * Levels below 10 are zero-padded, so [2,15] becomes "02.15"; the final dot is cut off.
   */
  private void calculateString() {
    StringBuffer sb = new StringBuffer();
    for (Integer pos : counters) {
      if (pos.intValue() < 10) {
        sb.append('0');
      }
      sb.append(pos.intValue());
      sb.append('.');
    }

    counterString = sb.substring(0, sb.length() - 1);
  }

  /**
   * Counts levels from one, while index counts from zero.
   */
  public int getCurrentCounterIndex() {
    return index + 1;
  }
  
  private boolean isFirstCharDigit(String str) {
    return ((str.charAt(0) >= 0x30) && (str.charAt(0) <= 0x39));
  }
  
  /**
   * A string that does not start with a digit is ignored, leaving the previous value, or null and
   * an empty list when called from the constructor; an empty string throws.
   */
  private void setString(String counterString) {
    if (!isFirstCharDigit(counterString)) {
      return;
    }
    this.counterString = counterString;
    StringTokenizer st = new StringTokenizer(counterString, ".", false);
    this.counters = new ArrayList<Integer>();
    while (st.hasMoreTokens()) {
      this.counters.add(Integer.valueOf(st.nextToken()));
    }
  }

  public String getString() {
    return counterString;
  }
  
  /**
   * Reads the progress counter from the version history table or creates
   * a new entry if the progress status could not be found.
   * 
   * @param conn
   * @param epVersionInfo
   * @return
   * @throws SQLException
   */
  public static ProgressCounter readProgressCounter(Connection conn, String epVersionInfo) throws SQLException {
    // An empty version table, or a latest entry with ID 7 naming an upgrade or an installation,
    // means the system is already done. Otherwise the stored status is used, or an initial row is
    // inserted.
    String sqlStr = "SELECT COUNT(*) FROM " + epVersionInfo;
    PreparedStatement selectVersionCount = conn.prepareStatement(sqlStr);
    ResultSet rs = selectVersionCount.executeQuery();

    if (rs.next()) {
      int count = rs.getInt(1);

      PlUtilities.getInstance().closeStatement(selectVersionCount, rs);

      // empty version history: nothing to migrate
      if (count == 0) {
        return new ProgressCounter(ProgressCounter.DONE_STATUS);
      }
      
      // an upgrade or installation entry in the version history needs no migration
      PreparedStatement selectCurrentVersionInfoEntry = conn.prepareStatement(
          "SELECT * FROM " + epVersionInfo + " WHERE ID=7");
      rs = selectCurrentVersionInfoEntry.executeQuery();
      if (rs.next()) {
        String name = rs.getString("NAME");
        // When the entry is found here, the statement and result set are returned without being
        // closed.
        if (name.equals("pcd-upgrade")) {
          return new ProgressCounter(ProgressCounter.DONE_STATUS);
        } else if (name.equals("pcd-installation")) {
          return new ProgressCounter(ProgressCounter.DONE_STATUS);          
        }
      }
      PlUtilities.getInstance().closeStatement(selectCurrentVersionInfoEntry, rs);

      // look for the migration status entry
      PreparedStatement selectMigrationStatus = conn.prepareStatement("SELECT * FROM " + epVersionInfo + " WHERE ID="
          + PROGRESS_COUNTER_ID);
      rs = selectMigrationStatus.executeQuery();

      boolean initializeMigrationStatus = true;
      ProgressCounter ret;
      if (rs.next()) {
        // A migration entry is present this means the migration has been started
        // or even finished
        initializeMigrationStatus = false;

        String statusStr = rs.getString("NAME");
        ret = new ProgressCounter(statusStr);
      } else {
        ret = new ProgressCounter(INITIAL_STATUS);
      }

      PlUtilities.getInstance().closeStatement(selectMigrationStatus, rs);
      
      // If the status has not been found initialize it by creating the first entry
      if (initializeMigrationStatus) {
        PreparedStatement insertMigrationStatus = conn.prepareStatement("INSERT INTO " + epVersionInfo
            + " (ID,NAME,CREATED_AT,DESCRIPTION) VALUES(" + PROGRESS_COUNTER_ID + ",?,'no value','no value')");
        insertMigrationStatus.setString(1, INITIAL_STATUS);
        insertMigrationStatus.executeUpdate();
        PlUtilities.getInstance().closeStatement(insertMigrationStatus);
      }

      return ret;
    } else {
      throw new PlRuntimeException("query '" + sqlStr + "' must have a result");
    }
  }

  public static void deleteProgressCounter(Connection conn, String epVersionInfo) throws SQLException {
    PreparedStatement stmt = conn.prepareStatement("DELETE FROM " + epVersionInfo + " WHERE ID=" + PROGRESS_COUNTER_ID);
    stmt.executeUpdate();
    PlUtilities.getInstance().closeStatement(stmt);
  }
  
  /**
   * Increments the current level. If that level does not exist yet, it is created, and any levels
   * skipped between are filled with zeros: with [3] and index 2 the result is [3,0,1].
   */
  public void increment() {
    if (index >= counters.size()) {
      // pad missing levels with zeros before starting the current one at 1
      while (counters.size() < index) {
        counters.add(Integer.valueOf(0));
      }
      counters.add(Integer.valueOf(1));
    } else {
      counters.set(index, Integer.valueOf(counters.get(index) + 1));
    }
    
    calculateString();
  }
  
  /**
   * moves on to the next counter level
   */
  public void incrementCounter() {
    index++;
  }

  /**
   * resets the current counter level to 0 and moves back one level
   */
  public void decrementCounter() {
    // Throws when index points past the existing levels.
    counters.set(index, Integer.valueOf(0));
    calculateString();
    index--;
  }  
  
  /**
   * Stores the current dotted string in the row with ID 1000, which must already exist.
   */
  public void markComplete(Connection conn, String epVersionInfo) throws SQLException {
    PreparedStatement stmt = conn.prepareStatement("UPDATE " + epVersionInfo + " SET NAME=? WHERE ID="
        + PROGRESS_COUNTER_ID);
    stmt.setString(1, getString());
    stmt.executeUpdate();    
    PlUtilities.getInstance().closeStatement(stmt);
  }

  /**
   * Levels are compared in the range 1 to 100, so 00 counts as 100 and equals 100. Extra levels
   * decide only when nonzero. A longer this is then less than the other, a longer other greater.
   */
  public int compareTo(ProgressCounter o) {
    // special case: every counter is greater than the initial status
    if (INITIAL_STATUS.equals(o.counterString)) {
      return 1;
    }

    int mySize = this.counters.size();
    int otherSize = o.counters.size();

    int maxSize = mySize > otherSize ? otherSize : mySize;

    for (int i = 0; i < maxSize; i++) {

      /*
       * indexes that are expected to be at 00 in some cases to match are 
       * actually starting at 01. In those case, if we have an index set
       * to 100 (99 + 1) we must be able to match (99 + 1) with (00 - 1). 
       * The most simple way to do so is to get every index number 'mod 100'
       * so 00 = 100 and we have 100 = 100 and we can match those counters.
       */
      int int1 = (counters.get(i).intValue() + 99) % 100 + 1;
      int int2 = ((o.counters.get(i).intValue() + 99) % 100 + 1);
      int compare = int1 - int2;
      if (compare != 0) {
        return compare;
      }
    }
    if (otherSize == mySize) {
      return 0;
    }

    List<Integer> rest;
    int multiplier;
    if (otherSize > maxSize) {
      rest = o.counters;
      multiplier = 1;
    } else {
      rest = this.counters;
      multiplier = -1;
    }

    for (int i = maxSize; i < rest.size(); i++) {
      if (rest.get(i).intValue() > 0) {
        return rest.get(i).intValue() * multiplier;
      }
    }
    return 0;
  }
}
