/*
 * Consistency check that finds attribute header rows whose ID does not exist in the hierarchy
 * objects table.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;
import com.torberel.portal.pcd.pl.PlFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ObjectlessAttributeheaders implements IInconsistentObjectsStrategy {
   public BasicObjectsTable getFirstTable() {
      return PlFactory.getInstance().getAttributeHeadersTable();
   }

   /**
    * The left outer join on ID keeps every header row, and p.ID is null when no hierarchy object
    * has that ID, so only those header rows are selected.
    */
   public String getQuery(String columnListWithPrefixes) {
      String secondTableName = PlFactory.getInstance().getHierarchyObjectsTable().getName();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(columnListWithPrefixes).append(" FROM ").append(this.getFirstTable().getName()).append(" ").append("s").append(" left outer join ").append(secondTableName).append(" ").append("p").append(" on ").append("s").append(".ID = ").append("p").append(".ID").append(" WHERE ").append("p").append(".ID is null");
      return query.toString();
   }

   /**
    * The query has no placeholders, so nothing is bound.
    */
   public void setQueryParams(PreparedStatement stmt) throws SQLException {
   }

   public String getCheckName() {
      return "ObjectlessAttributeheaders";
   }

   /**
    * Lists the headers table's columns by 1-based index, in table order.
    */
   public List<String> getFirstTableColumnNames() {
      List<String> columns = new ArrayList();
      BasicObjectsTable tab = this.getFirstTable();
      int numberOfColumns = tab.getNumberOfColumns();

      for(int i = 1; i <= numberOfColumns; ++i) {
         columns.add(tab.getColumnName(i));
      }

      return columns;
   }
}
