package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.PlBinaryId;
import com.torberel.portal.pcd.pl.migration.PcdMigrationConfig;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Removes entries from the id mapping table whose objects already
 * have entries in the new object table.
 * In the second step all entries are removed whose subtree root id
 * exists in the new object table, except those without a unit.
 */
public class DeleteAlreadyExistingObjectsId extends AbsMigrationTask {

    /**
     * Removes mapping entries in two steps. The count that is traced is the total of both deletes.
     */
    @Override
    protected void doExecute(PcdMigrationContext context) throws SQLException {
        trace("remove ids of objects in new release");
        Connection conn = context.getConnection();
        PcdMigrationConfig config = context.getConfig();
        PreparedStatement stmtDeleteIdsOfObjectsInNewRelease = null;
        String deleteIdsOfObjectsInNewRelease =
                "DELETE FROM "+config.getEpTmpIdMapping()+" WHERE BINID IN (SELECT ID FROM "+config.getEpObjectsNew()+")";
        int updCount;
        try {
            stmtDeleteIdsOfObjectsInNewRelease = conn.prepareStatement(deleteIdsOfObjectsInNewRelease);
            updCount = stmtDeleteIdsOfObjectsInNewRelease.executeUpdate();
        }
        finally{
            closeStatement(stmtDeleteIdsOfObjectsInNewRelease);
        }
        PreparedStatement stmtDeleteIdsOfUnitsInNewRelease = null;
        // Objects of a unit whose root id is already in the new object table are removed too. Rows
        // with the NO_UNIT root id are excluded from this delete. The SQL contains a tab character
        // before the inequality operator.
        String deleteIdsOfUnitsInNewRelease =
                "DELETE FROM " + config.getEpTmpIdMapping() + " WHERE BIN_SUBTR_ROOT_ID IN (SELECT ID FROM " + config.getEpObjectsNew() + ")" + " AND BIN_SUBTR_ROOT_ID\t<>?";
        try {
            stmtDeleteIdsOfUnitsInNewRelease = conn.prepareStatement(deleteIdsOfUnitsInNewRelease);
            // The binary value of NO_UNIT is bound as a parameter, so the exclusion matches the
            // stored binary form.
            stmtDeleteIdsOfUnitsInNewRelease.setBytes(1, PlBinaryId.NO_UNIT.getBinaryValue());
            updCount += stmtDeleteIdsOfUnitsInNewRelease.executeUpdate();
        }
        finally{
            closeStatement(stmtDeleteIdsOfUnitsInNewRelease);
        }
        trace(updCount+" ids of objects in new release were deleted.");
    }
}
