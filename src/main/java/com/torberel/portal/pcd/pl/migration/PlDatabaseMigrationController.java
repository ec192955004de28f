/*
 * Migrates the PCD tables of a source system when the framework calls migrateDatabase. It skips
 * the work when the status key already reads OK, and it checks the source J2EE Engine version and
 * the installed components. It then builds a PcdMigrationConfig with shadow table names and URL
 * settings taken from the controller properties, and hands that config to PcdMigrationTask through
 * a PcdMigrationContext. initialize must run before migrateDatabase, because the properties it
 * stores are read while the config is built. The logger fields are set at the start of
 * migrateDatabase and are used by both log helpers.
 */
package com.torberel.portal.pcd.pl.migration;

import com.sap.sdt.jmt.MigrationException;
import com.sap.sdt.jmt.mc.Component;
import com.sap.sdt.jmt.mc.DatabaseMigrationController;
import com.sap.sdt.jmt.mc.MigrationContext;
import com.sap.sdt.jmt.status.Status;
import com.sap.sdt.jmt.util.DBUtils;
import com.sap.sdt.jmt.util.VersionUtils;
import com.sap.sdt.jmt.version.Version;
import com.sap.tc.logging.Category;
import com.sap.tc.logging.Location;
import com.torberel.portal.pcd.pl.migration.task.PcdMigrationTask;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * DataBaseMigrationController for migrating PCD tables (part of Persistency
 * Layer)
 */
public class PlDatabaseMigrationController implements DatabaseMigrationController {

    /** Constant for the status key of the PCD migration */
    private static final String STATUS_KEY = "com.sap.portal.pcd.persistencelayer";

    /** Constant for the PCD override URLs */
    private static final String PRP_OVERRIDE_URLS = "override.urls";
    /**
     * Constant for the moved paths
     */
    private static final String PRP_MOVED_URLS = "moved.urls";

    
    /** The logging category of this controller. */
    private Category cat;

    /** The logging location of this controller. */
    private Location loc;

    /** The migration property set. */
    private Properties migrationProperties;

    /**
     * List of valid source components for the execution of the migration. The
     * migration steps located in this controller will be executed only if one
     * of these components is deployed on the source system.
     */
    private static String[] VALID_SOURCE_COMPONENTS = { "com.sap.portal.pcd.gl", "com.sap.pcd.dbschema", "irj" };

    /**
     * Stores the controller properties as given; migratePcdTables later reads override.urls and
     * moved.urls from them, so this must be called with a non-null set before migrateDatabase.
     */
    public void initialize(Properties controllerProperties) {
        this.migrationProperties = controllerProperties;
    }

    public void terminate() {
    }

    public String getName() {
        return "PlDatabaseMigrationController";
    }

    public String getVersion() {
        return "7.10";
    }

    public String getCSNComponent() {
        return "BC-PIN-PCD";
    }

    public void migrateDatabase(MigrationContext ctx, Connection sourceConnection, Connection targetConnection)
            throws MigrationException {

        // retrieve loggers
        this.cat = ctx.getLogCategory();
        // Both loggers must be assigned before any logInfo or logError call, since those helpers
        // dereference cat and pass loc.
        this.loc = ctx.getTraceLocation();

        // check migration status (0 = OK, 1 = error)
        Status status = ctx.getStatus();
        // A status of 0 means an earlier run finished OK, so the method returns without touching
        // or closing the connections; any other value, including 1 from a failed run, lets the
        // migration run again.
        if (status.getStatus(STATUS_KEY) == 0) {
            logInfo("PCD Table migration is already in status OK");
            return;
        }

        logInfo("Starting PCD Table migration");

        logInfo("PlDatabaseMigrationController.properties:" + this.migrationProperties);
        // When canMigrate is false, only an error is logged and no exception is thrown, and the
        // status key and both connections are left as they are.
        if (canMigrate(ctx)) {

            DBUtils du = ctx.getDBUtils();
            try {
                // migrate PCD tables
                migratePcdTables(sourceConnection, du);

                // The status becomes OK only after the whole task has returned without an
                // exception.
                status.setStatus(STATUS_KEY, (byte) 0);

            } catch (Exception e) {

                // Any exception from building the config or running the task is logged, recorded
                // as status 1 and rethrown wrapped in MigrationException.
                logError("PCD Table migration failed: " + e.getMessage());
                status.setStatus(STATUS_KEY, (byte) 1);
                throw new MigrationException(e);
            } finally {
                // Both connections are closed whether the migration succeeded or failed; of the
                // two, only sourceConnection is handed to the task.
                du.closeConnection(sourceConnection, this.cat, this.loc);
                du.closeConnection(targetConnection, this.cat, this.loc);
            }
        }

        else {
            logError("Source version is neither 6.30 nor 7.00 or not EP based, can not migrate PCD tables");
        }

        logInfo("PCD Table migration finished");
    }

    /**
     * Checks if the migration of the PCD tables can be performed.
     * 
     * @param ctx
     *            The migration context to use.
     * @return Returns true if the migration can be performed and false if it
     *         must not be executed.
     */
    private boolean canMigrate(MigrationContext ctx) {
        boolean canMigrate = false;
        // check that the source is 6.30 or 7.00
        Version j2eeEngineVersion = ctx.getSourceVersions().getVersion("J2EE Engine");
        VersionUtils vu = ctx.getVersionUtils();

        logInfo("[PlDatabaseMigrationController.canMigrate] Checking if can perform PCD migration");
        logInfo("[PlDatabaseMigrationController.canMigrate] j2eeEngineVersion is: " + j2eeEngineVersion.getName()
                + " , " + j2eeEngineVersion.getVersionNumber());

        // Only an exact 7.00 or 6.30 engine version passes; any other version leaves canMigrate
        // false without the components being checked.
        if (j2eeEngineVersion.equals(vu.getVersion("J2EE Engine", "7.00"))
                || j2eeEngineVersion.equals(vu.getVersion("J2EE Engine", "6.30"))) {
            // check if any PCD component is installed
            logInfo("[PlDatabaseMigrationController.canMigrate] checking source components for existance of PCD. Valid components are "+
                    Arrays.toString(VALID_SOURCE_COMPONENTS));
            Component[] comps = ctx.getSourceComponents();
            for (int i = 0; i < comps.length; i++) {
                String sourceComponentName = comps[i].getName();
                logInfo("[PlDatabaseMigrationController.canMigrate] checking source component: "+
                        sourceComponentName);
                
                // The loop does not stop at the first match: canMigrate becomes true if any source
                // component name equals any entry of VALID_SOURCE_COMPONENTS, for example a source
                // listing "irj" among its components.
                for (int j = 0; j < VALID_SOURCE_COMPONENTS.length; j++) {
                    String validComponentName = VALID_SOURCE_COMPONENTS[j];
                    if(validComponentName.equals(sourceComponentName)){
                        logInfo("[PlDatabaseMigrationController.canMigrate] found source component: "+
                                sourceComponentName);
                        canMigrate = true;
                    }
                }
                 
            }

        }
        
        logInfo("[PlDatabaseMigrationController.canMigrate] returned: "+canMigrate);
        return canMigrate;
    }

    private void logInfo(String message) {

        cat.infoT(loc, message);
    }

    private void logError(String message) {
        cat.errorT(loc, message);
    }

    private void migratePcdTables(Connection conn, DBUtils dbUtils) throws Exception {

        PcdMigrationConfig config = new PcdMigrationConfig();
        
        
        // Only the new table names are replaced by shadow names, while the old names keep their
        // defaults such as EP_OBJECTS. This holds even for the short-strings table, whose old and
        // new defaults are the same name.
        config.setEpObjectsNew(dbUtils.getShadowTableName(config.getEpObjectsNew()));
        config.setEpShortStrsNew(dbUtils.getShadowTableName(config.getEpShortStrsNew()));

        config.setEpAttrNamesNew(dbUtils.getShadowTableName(config.getEpAttrNamesNew()));
        config.setEpAttrHeadersNew(dbUtils.getShadowTableName(config.getEpAttrHeadersNew()));

        config.setEpAttrValuesNew(dbUtils.getShadowTableName(config.getEpAttrValuesNew()));

        config.setEpUnitAttrsNew(dbUtils.getShadowTableName(config.getEpUnitAttrsNew()));

        config.setEpAttrs1New(dbUtils.getShadowTableName(config.getEpAttrs1New()));

        config.setEpTmpIdMapping(dbUtils.getShadowTableName(config.getEpTmpIdMapping()));

        config.setEpTmpAttrIdMapping(dbUtils.getShadowTableName(config.getEpTmpAttrIdMapping()));

        String urls = this.migrationProperties.getProperty(PRP_OVERRIDE_URLS);
        logInfo(PRP_OVERRIDE_URLS + "=" + urls);
        String[] overrideUrls;
        // An absent or empty property gives an empty array rather than null; "a,b" splits into
        // {"a","b"}, and the entries are not trimmed.
        if (urls != null && urls.length() > 0) {
            overrideUrls = urls.split(",");
        } else {
            overrideUrls = new String[0];
        }
        config.setOverrideUrls(overrideUrls);

        // The default "" and the trim make a missing or blank property fall into the empty-array
        // branch.
        urls = this.migrationProperties.getProperty(PRP_MOVED_URLS, "").trim();
        logInfo(PRP_MOVED_URLS + "=" + urls);
        String[][] urlsMapArr;
        if (urls.length() > 0) {
            String[] paths = urls.split(",");
            List<String[]> urlsMap = new ArrayList<String[]>();
            StringTokenizer st;
            for (String string : paths) {
                // Each comma-separated entry is split on '=' and spaces, and its first two tokens
                // become the old and new path, so "/a = /b" yields {"/a","/b"} and any extra
                // tokens are ignored. An entry with fewer than two tokens makes nextToken throw,
                // which migrateDatabase records as status 1.
                st = new StringTokenizer(string, "= ");
                String[] urlMap = new String[2];
                urlMap[0] = st.nextToken();
                urlMap[1] = st.nextToken();
                urlsMap.add(urlMap);
            }

            // toArray fills the presized array, giving one [old, new] row per entry in the order
            // of the property.
            urlsMapArr = new String[urlsMap.size()][2];
            urlsMap.toArray(urlsMapArr);
        } else {
            urlsMapArr = new String[0][2];
        }
        config.setMovedUrls(urlsMapArr);

        PcdMigrationContext context = new PcdMigrationContext();
        context.setConfig(config);
        // Auto-commit is switched on before the task receives the connection, so each statement
        // the task runs is committed on its own.
        conn.setAutoCommit(true);
        context.setConnection(conn);
        
        context.setLogCategory(this.cat);
        context.setTraceLocation(this.loc);

        // define migration task + execute it
        PcdMigrationTask pcdMigrationTask = new PcdMigrationTask();
        // Runs synchronously, and any exception it throws reaches migrateDatabase, which decides
        // the status.
        pcdMigrationTask.execute(context);
    }

}
