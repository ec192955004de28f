/*
 * Consistency check that finds attribute value rows whose ATTR_NAME_NUM has no entry in the
 * attribute names table.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;
import com.torberel.portal.pcd.pl.PlFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class NamelessAttributeNumbersFromValues implements IInconsistentObjectsStrategy {
   public BasicObjectsTable getFirstTable() {
      return PlFactory.getInstance().getAttributeValuesTable();
   }

   /**
    * Every value row survives the left outer join on ATTR_NAME_NUM, and p.ATTR_NAME_NUM is null
    * exactly where no name row matched, so filtering on that keeps the orphans.
    */
   public String getQuery(String columnListWithPrefixes) {
      String secondTableName = PlFactory.getInstance().getAttributeNamesTable().getName();
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(columnListWithPrefixes).append(" FROM ").append(this.getFirstTable().getName()).append(" ").append("s").append(" left outer join ").append(secondTableName).append(" ").append("p").append(" ON ").append("s").append(".ATTR_NAME_NUM").append("=").append("p").append(".ATTR_NAME_NUM").append(" where ").append("p").append(".ATTR_NAME_NUM").append(" IS NULL");
      return query.toString();
   }

   /**
    * The query has no placeholders, so nothing is bound.
    */
   public void setQueryParams(PreparedStatement stmt) throws SQLException {
   }

   public String getCheckName() {
      return "NamelessAttributeNumbersFromValues";
   }

   /**
    * Lists the values table's columns by 1-based index, in table order.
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
