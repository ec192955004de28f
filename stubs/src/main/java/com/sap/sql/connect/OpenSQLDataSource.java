/*
 * Stand-in for the application server's Open SQL data source (com.sap.sql.connect), which no
 * registry serves. Opens plain JDBC connections through the driver and URL it was given.
 */
package com.sap.sql.connect;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class OpenSQLDataSource {

    private String url;
    private String user;
    private String password;

    public static OpenSQLDataSource newInstance() {
        return new OpenSQLDataSource();
    }

    public void setDriverProperties(String driverClassName, String url, String user, String password) throws ClassNotFoundException {
        Class.forName(driverClassName);
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public Connection getConnection() throws SQLException {
        return DriverManager.getConnection(url, user, password);
    }
}
