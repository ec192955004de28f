/*
 * Runs its child tasks in the order addTask added them, all with the same context. A subclass
 * defines a phase by its addTask calls, and the progress counter is raised around the run.
 */
package com.torberel.portal.pcd.pl.migration.task;

import com.torberel.portal.pcd.pl.migration.IMigrationTask;
import com.torberel.portal.pcd.pl.migration.PcdMigrationContext;

import java.util.ArrayList;
import java.util.List;

public class MigrationMultiTask extends AbsMigrationTask {

	private List<IMigrationTask> tasks = new ArrayList<IMigrationTask>();

	@Override
	protected void doExecute(PcdMigrationContext context) {
	    progressCounter.incrementCounter();
		for (IMigrationTask task : tasks) {
			task.execute(context);
		}
	    progressCounter.decrementCounter();
	}
	
	protected void addTask(IMigrationTask task) {
		tasks.add(task);
	}
}
