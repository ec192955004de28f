package com.torberel.portal.pcd.pl.migration;

/**
 * Abstraction for migration tasks.
 */
public interface IMigrationTask {

      /**
      * Executes the migration task.
      * 
      * @param ctx
      *            containing all necessary data and services required for the
      *            migration.
      */
      public void execute(PcdMigrationContext ctx);
}
