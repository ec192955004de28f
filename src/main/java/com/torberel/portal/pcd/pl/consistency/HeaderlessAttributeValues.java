/*
 * Consistency check that finds attribute value rows with no attribute header matching on ID,
 * ATTR_NAME_NUM and DELTA_LINK_TYPE together.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;
import com.torberel.portal.pcd.pl.PlFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class HeaderlessAttributeValues implements IInconsistentObjectsStrategy {
   public BasicObjectsTable getFirstTable() {
      return PlFactory.getInstance().getAttributeValuesTable();
   }

   /**
    * The left outer join keeps every value row and leaves the header side null when no header
    * matches on all three keys; the filter on p.ID IS NULL then keeps only those rows. The
    * caller's column list is inserted verbatim, for example "COUNT(*)" or "s.ID,s.ATTR_NAME_NUM".
    */
   public String getQuery(String columnListWithPrefixes) {
      String secondTableName = PlFactory.getInstance().getAttributeHeadersTable().getName();
      StringBuilder query = new StringBuilder("SELECT ");
      query.append(columnListWithPrefixes).append(" FROM ").append(this.getFirstTable().getName()).append(" ").append("s").append(" left outer join ").append(secondTableName).append(" ").append("p").append(" on (").append("s").append(".ID=").append("p").append(".ID").append(" AND ").append("s").append(".ATTR_NAME_NUM=").append("p").append(".ATTR_NAME_NUM").append(" AND ").append("s").append(".DELTA_LINK_TYPE=").append("p").append(".DELTA_LINK_TYPE").append(")").append(" where ").append("p").append(".ID").append(" IS NULL");
      return query.toString();
   }

   /**
    * The query has no placeholders, so there is nothing to bind.
    */
   public void setQueryParams(PreparedStatement stmt) throws SQLException {
   }

   public String getCheckName() {
      return "HeaderlessAttributeValues";
   }

   /**
    * Column indexes run from 1 to the table's column count, following the table's 1-based
    * numbering.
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
