package com.torberel.portal.pcd.pl.migration;

import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;

import java.sql.Connection;

/**
 * Class representing the migration context of the PCD-PL migration.
 */
public class PcdMigrationContext {

    /**
     * Owned by the controller, which closes it after the task ends; tasks should not close it.
     */
    private Connection connection;

    private Category logCategory;

    private Location traceLocation;
    /**
     * Stays null until the controller sets it before the task runs.
     */
    private PcdMigrationConfig config;
    
    /**
	 * @return the config
	 */
	public PcdMigrationConfig getConfig() {
		return config;
	}
	/**
	 * @param config the config to set
	 */
	public void setConfig(PcdMigrationConfig config) {
		this.config = config;
	}
	/**
     * @return Returns the logCategory.
     */
    public Category getLogCategory() {
        return logCategory;
    }

    /**
     * @param logCategory
     *            The logCategory to set.
     */
    public void setLogCategory(Category logCategory) {
        this.logCategory = logCategory;
    }

    /**
     * @return Returns the traceLocation.
     */
    public Location getTraceLocation() {
        return traceLocation;
    }

    /**
     * @param traceLocation
     *            The traceLocation to set.
     */
    public void setTraceLocation(Location traceLocation) {
        this.traceLocation = traceLocation;
    }

    /**
     * @return Returns the connection.
     */
    public Connection getConnection() {
        // The controller switches auto-commit on before storing the connection here, so each
        // statement commits on its own unless a task changes that.
        return connection;
    }

    /**
     * @param connection
     *            The connection to set.
     */
    public void setConnection(Connection connection) {
        this.connection = connection;
    }
}
