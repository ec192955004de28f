package com.sap.tc.pcd.nzdm.readonly.task;

import com.sap.tc.lm.nzdm.crr.api.NZDMException;
import com.sap.tc.lm.nzdm.crr.api.ReadOnlyState;
import com.sap.tc.pcd.nzdm.readonly.PcdNzdmReadOnlyApplication;
import com.torberel.portal.pcd.pl.PlUtilities;

import java.util.Locale;

/**
 * Prepare read only mode task during the application initialization.
 * 
 */
public class ReadOnlyPrepareOnInitTask extends AbstractTask {

	private static final String SUBLOCATION = "readonly.task.ReadOnlyPrepareOnInitTask";

	/**
	 * Constructor set the callback interface para.
	 * 
	 * @param callBack
	 */
	public ReadOnlyPrepareOnInitTask(PcdNzdmReadOnlyApplication.StateCallBack callBack) {
		super(callBack);
	}
	
	public void execute() throws NZDMException {
		try {
			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task started...");
			}

			// Requires init to have set the registry; if it is null, the exception path reports
			// INACTIVE.
			PlUtilities.getInstance().updateNzdmInfo(true,
					PcdNzdmReadOnlyApplication.getInstance().getNZDMRegistry()
							.getReadOnlyMessage(Locale.ENGLISH));

			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Configuration updated...");
			}

			/**
			 * No need to check for import because there is no import during
			 * application init. There is no need to enable Pers Cleanup process
			 * because the system will go to inactive.
			 */

			// Notify application that it is now in readOnly
			getCallBack().callback(ReadOnlyState.READONLY_READY);

			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task completed successfully...");
			}
		} catch (Exception e) {
			// If the initialization task is not done, readonly state is
			// inactive
			getCallBack().callback(ReadOnlyState.READONLY_INACTIVE);
			// INACTIVE is reported before rethrowing so the application does not stay stuck in
			// PREPARING.
			throw new NZDMException(e);
		}
	}
}
