/*
 * Stand-in for the upgrade tool, the host program that runs database migration controllers (not
 * rebuilt). main(settings) reads a settings file (or class-path resource): the controller's class
 * (jmt.controller), the database (jmt.jdbc.url/user/password), what the source system had
 * (jmt.source.versions "name=number,...", jmt.source.components "name,..."); every key jmt.property.X
 * is the controller's property X. It runs the controller once on one connection, source and target
 * alike.
 */
package com.sap.sdt.jmt;

import com.sap.engine.boot.ApplicationServer;

import com.sap.sdt.jmt.mc.Component;
import com.sap.sdt.jmt.mc.DatabaseMigrationController;
import com.sap.sdt.jmt.mc.MigrationContext;
import com.sap.sdt.jmt.status.Status;
import com.sap.sdt.jmt.version.Version;
import com.sap.sdt.jmt.version.VersionSet;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MigrationTool {

    private final Properties settings;
    private final Status status = new Status();

    public MigrationTool(Properties settings) {
        this.settings = settings;
    }

    public Status getStatus() {
        return status;
    }

    /** Runs the controller named in the settings; the status holds its outcome. */
    public void run() throws Exception {
        DatabaseMigrationController controller = (DatabaseMigrationController) Class.forName(settings.getProperty("jmt.controller")).newInstance();
        Properties controllerProperties = new Properties();
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith("jmt.property.")) {
                controllerProperties.setProperty(key.substring("jmt.property.".length()), settings.getProperty(key));
            }
        }
        VersionSet versions = new VersionSet();
        for (String entry : settings.getProperty("jmt.source.versions", "").split(",")) {
            int eq = entry.indexOf('=');
            if (eq > 0) {
                versions.add(new Version(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim()));
            }
        }
        List<Component> components = new ArrayList<Component>();
        for (String name : settings.getProperty("jmt.source.components", "").split(",")) {
            if (name.trim().length() > 0) {
                components.add(new Component(name.trim()));
            }
        }
        MigrationContext context = new MigrationContext(versions, components.toArray(new Component[components.size()]), status, Category.SYS_SERVER,
                Location.getLocation(controller.getClass()));
        String url = settings.getProperty("jmt.jdbc.url");
        Connection connection = DriverManager.getConnection(url, settings.getProperty("jmt.jdbc.user", ""), settings.getProperty("jmt.jdbc.password", ""));
        controller.initialize(controllerProperties);
        try {
            controller.migrateDatabase(context, connection, connection);
        } finally {
            controller.terminate();
            if (!connection.isClosed()) {
                connection.close();
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: MigrationTool <settings>");
            System.exit(2);
        }
        MigrationTool tool = new MigrationTool(ApplicationServer.loadSettings(args[0]));
        try {
            tool.run();
            System.out.println("Migration finished");
        } catch (MigrationException e) {
            System.out.println("Migration failed: " + e.getCause());
        }
    }
}
