package com.sap.tc.pcd.nzdm.readonly.task;

import com.sap.tc.lm.nzdm.crr.api.NZDMException;
import com.sap.tc.lm.nzdm.crr.api.ReadOnlyState;
import com.sap.tc.pcd.nzdm.readonly.PcdNzdmReadOnlyApplication;
import com.torberel.portal.pcd.gl.admin.Pcd;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.pl.PlUtilities;

/**
 * Switches the read only mode to inactive state. Cancels the preparation.
 * 
 */
public class ReadOnlyInactiveTask extends AbstractTask {

	private static final String SUBLOCATION = "readonly.task.ReadOnlyInactiveTask";

	public ReadOnlyInactiveTask(PcdNzdmReadOnlyApplication.StateCallBack callBack) {
		super(callBack);
	}
	
	/**
	 * This inactive step should always work. No checks of the current state
	 * are necessary.
	 * 
	 * @see com.sap.tc.pcd.nzdm.readonly.task.Task#execute()
	 * 
	 * @throws NZDMException 
	 */
	public void execute() throws NZDMException {
		try {
			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task started...");
			}
			
			// Update the central config
			PlUtilities.getInstance().updateNzdmInfo(false, "");
			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Configuration updated...");
			}

			// Enable imports
			getTransportProcessor().setNoImportLock(false);
			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Imports enabled...");
			}

			// Enable Pers cleanup
			String clusterNodeId = Pcd.getInstance().getClusterNodeId();
			// Restarts pers cleanup, which the prepare task stopped.
			PersCleanupEngine.getInstance().init(clusterNodeId);
			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Pers cleanup initialized...");
			}
			
			// Notify application that it is now inactive
			getCallBack().callback(ReadOnlyState.READONLY_INACTIVE);

			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task completed successfully...");
			}
		} catch (Exception e) {
			// The callback is skipped on failure, so the state stays where it was.
			throw new NZDMException(e);
		}
	}
}
