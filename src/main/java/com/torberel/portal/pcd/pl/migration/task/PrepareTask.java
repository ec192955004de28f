package com.torberel.portal.pcd.pl.migration.task;

/**
 * This task is the first phase of migration - it prepares the database for conversion.
 * It validates that the old schema exists, removes pcd inconsistencies and generates the id conversion records.
 */
public class PrepareTask extends MigrationMultiTask {
	
	/**
	 * The old schema is checked first, and inconsistencies are removed before id records are
	 * generated from it.
	 */
	public PrepareTask() {
		addTask(new ValidateOldSchemaExists());
		addTask(new RemovePcdInconsistencies());
		addTask(new GenerateIdConversionRecords());
	}
}
