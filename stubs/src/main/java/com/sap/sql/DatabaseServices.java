/*
 * Stand-in for the application server's database services (com.sap.sql), which no registry serves.
 * Reads the current time from the database the connection points to.
 */
package com.sap.sql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;

public class DatabaseServices {

    private DatabaseServices() {
    }

    public static Timestamp getUTCTimestamp(Connection connection) throws SQLException {
        Statement stmt = connection.createStatement();
        try {
            ResultSet rs = stmt.executeQuery("SELECT CURRENT_TIMESTAMP");
            rs.next();
            return rs.getTimestamp(1);
        } finally {
            stmt.close();
        }
    }
}
