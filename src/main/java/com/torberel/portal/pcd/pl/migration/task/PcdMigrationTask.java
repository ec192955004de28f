package com.torberel.portal.pcd.pl.migration.task;

/**
 * This task is the main entry point into the migration, it describes the tasks to be performed and their order.
 */
public class PcdMigrationTask extends MigrationMultiTask {
	/**
	 * Order matters: id conversion in the prepare phase must finish before attributes are
	 * migrated.
	 */
	public PcdMigrationTask() {
		// prepare phase
		addTask(new PrepareTask());
		
		addTask(new ConvertEpObjects());
		addTask(new ConvertShortString());
		addTask(new ConvertAttrNames());
		
		// migrate phase
		addTask(new ConvertAttributes());
		
		addTask(new CleanupTask());
	}
}
