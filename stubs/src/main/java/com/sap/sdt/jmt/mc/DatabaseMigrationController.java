/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. A controller that migrates a component's tables.
 */
package com.sap.sdt.jmt.mc;

import com.sap.sdt.jmt.MigrationException;

import java.sql.Connection;
import java.util.Properties;

public interface DatabaseMigrationController {

    public void initialize(Properties controllerProperties);

    public void terminate();

    public String getName();

    public String getVersion();

    public String getCSNComponent();

    public void migrateDatabase(MigrationContext ctx, Connection sourceConnection, Connection targetConnection) throws MigrationException;
}
