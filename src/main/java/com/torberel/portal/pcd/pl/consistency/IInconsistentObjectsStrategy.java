/*
 * Contract for one database consistency check: which table is scanned, the query that finds its
 * bad rows, any bind values, and a name for the check.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

public interface IInconsistentObjectsStrategy {
   /**
    * This is the alias the checked table gets in each query, and selected columns are prefixed
    * with it.
    */
   static final String TABLE_ALIAS = "s";
   static final String SECOND_ALIAS = "p";

   BasicObjectsTable getFirstTable();

   String getQuery(String columnListWithPrefixes);

   void setQueryParams(PreparedStatement stmt) throws SQLException;

   String getCheckName();

   List<String> getFirstTableColumnNames();
}
