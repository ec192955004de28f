/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. Database helpers. This upgrade has no shadow system: a table's shadow
 * name is the table's own name, so migrated rows go to the live tables.
 */
package com.sap.sdt.jmt.util;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.sql.Connection;
import java.sql.SQLException;

public class DBUtils {

    public String getShadowTableName(String tableName) {
        return tableName;
    }

    public void closeConnection(Connection connection, Category category, Location location) {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
            }
        } catch (SQLException e) {
            category.logThrowableT(Severity.ERROR, location, "Closing the connection failed", e);
        }
    }
}
