package com.sap.tc.pcd.nzdm.readonly.task;

import com.sap.tc.lm.nzdm.crr.api.NZDMException;

/**
 * Simple interface for all tasks.
 * 
 * 
 */
public interface Task extends Runnable {
	
	/**
	 * Does the work on the calling thread and reports failures by throwing; run() wraps it for
	 * executor use.
	 */
	void execute() throws NZDMException;
}
