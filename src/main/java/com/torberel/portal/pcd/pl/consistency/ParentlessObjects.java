/*
 * Consistency check that finds hierarchy objects whose PARENT_ID points at no existing object,
 * leaving out objects marked with the NO_PARENT id.
 */
package com.torberel.portal.pcd.pl.consistency;

import com.torberel.portal.pcd.pl.BasicObjectsTable;
import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.PlFactory;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class ParentlessObjects implements IInconsistentObjectsStrategy {

   public ParentlessObjects() {
   }

   public BasicObjectsTable getFirstTable() {
      return PlFactory.getInstance().getHierarchyObjectsTable();
   }

   /**
    * The table is joined to itself, with s as the child and p as the parent looked up by
    * s.PARENT_ID. Rows where p.ID is null have a missing parent. The single placeholder excludes
    * rows whose PARENT_ID is the no-parent marker, because those are expected to have no parent
    * row.
    */
   public String getQuery(String columnListWithPrefixes) {
      StringBuilder query = new StringBuilder();
      query.append("SELECT ").append(columnListWithPrefixes).append(" FROM ").append(this.getFirstTable().getName()).append(" ").append("s").append(" left outer join ").append(this.getFirstTable().getName()).append(" ").append("p").append(" ON ").append("s").append(".PARENT_ID = ").append("p").append(".ID").append(" WHERE ").append("s").append(".PARENT_ID <> ? AND ").append("p").append(".ID is NULL");
      return query.toString();
   }

   /**
    * Binds the only placeholder to the binary NO_PARENT value, so objects carrying that marker are
    * not reported.
    */
   public void setQueryParams(PreparedStatement stmt) throws SQLException {
      stmt.setBytes(1, PlBinaryId.NO_PARENT.getBinaryValue());
   }

   public String getCheckName() {
      return "ParentlessObjects";
   }

   /**
    * Lists the hierarchy objects table's columns by 1-based index, in table order.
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
