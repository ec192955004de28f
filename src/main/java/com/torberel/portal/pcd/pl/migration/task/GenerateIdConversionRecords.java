package com.torberel.portal.pcd.pl.migration.task;

/**
 * Generates the id conversion records: the id mapping, the handling of
 * override urls and moved objects, and the removal of ids of objects
 * that already exist in the new tables.
 */
public class GenerateIdConversionRecords extends MigrationMultiTask {

    /**
     * The subtasks are added in order: the mapping has to exist before it is used, and removing
     * ids of existing objects comes last.
     */
    public GenerateIdConversionRecords() {
        addTask(new GenerateIdMapping());
        addTask(new HandleOverrideUrls());
        addTask(new HandleMovedObjects());
        addTask(new DeleteAlreadyExistingObjectsId());
    }
}
