/*
 * Stand-in for the upgrade tool's migration API (com.sap.sdt.jmt), which no registry serves; the
 * upgrade tool is the host that runs database migration controllers. What the upgrade knows of the source system (its versions and
 * components), the status of each migration, and the database and logging helpers.
 */
package com.sap.sdt.jmt.mc;

import com.sap.sdt.jmt.status.Status;
import com.sap.sdt.jmt.util.DBUtils;
import com.sap.sdt.jmt.util.VersionUtils;
import com.sap.sdt.jmt.version.VersionSet;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

public class MigrationContext {

    private final VersionSet sourceVersions;
    private final Component[] sourceComponents;
    private final Status status;
    private final Category logCategory;
    private final Location traceLocation;

    public MigrationContext(VersionSet sourceVersions, Component[] sourceComponents, Status status, Category logCategory, Location traceLocation) {
        this.sourceVersions = sourceVersions;
        this.sourceComponents = sourceComponents;
        this.status = status;
        this.logCategory = logCategory;
        this.traceLocation = traceLocation;
    }

    public VersionSet getSourceVersions() {
        return sourceVersions;
    }

    public Component[] getSourceComponents() {
        return sourceComponents;
    }

    public Status getStatus() {
        return status;
    }

    public Category getLogCategory() {
        return logCategory;
    }

    public Location getTraceLocation() {
        return traceLocation;
    }

    public DBUtils getDBUtils() {
        return new DBUtils();
    }

    public VersionUtils getVersionUtils() {
        return new VersionUtils();
    }
}
