package com.sap.tc.pcd.nzdm.readonly.task;

import com.sap.tc.lm.nzdm.crr.api.NZDMException;
import com.sap.tc.lm.nzdm.crr.api.ReadOnlyState;
import com.sap.tc.pcd.nzdm.readonly.PcdNzdmReadOnlyApplication;
import com.torberel.portal.pcd.gl.cleanup.PersCleanupEngine;
import com.torberel.portal.pcd.pl.PlUtilities;
import com.torberel.portal.transport.app.ITransportProcessor;

import java.util.Locale;

/**
 * Prepare read only mode task. Stops all operations which modify the PD tables:
 * mainly pers cleanup process and transport import.
 * 
 * 
 */
public class ReadOnlyPrepareTask extends AbstractTask {

	private static final String SUBLOCATION = "readonly.task.ReadOnlyPrepareTask";

	/**
	 * @param callBack
	 */
	public ReadOnlyPrepareTask(PcdNzdmReadOnlyApplication.StateCallBack callBack) {
		super(callBack);
	}
	
	public void execute() throws NZDMException {
		try {
			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task started...");
			}

			// Disable imports
			ITransportProcessor transportProcessor = getTransportProcessor();
			// The lock is set before running imports are counted, so no new import can start while
			// waiting.
			transportProcessor.setNoImportLock(true);
			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Imports disabled...");
			}

			/**
			 * If there was an import at the moment when the read only mode was
			 * set, then wait until it is finished. Because this procedure is
			 * running in a separate thread - it is quite safely to wait.
			 */
			int numberOfImports = 0;
			// Polls once per second with no time limit; it exits only when no imports run or the
			// lock is lifted.
			do {
				numberOfImports = transportProcessor.numberOfImportsRunning();
				if (numberOfImports > 0) {
					if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
						PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "There are " + String.valueOf(numberOfImports)
								+ " running imports. Wait before processing...");
					}
					
					// Sleep for 1 sec and retry
					Thread.sleep(1000);

					// Another thread can remove the lock, for example an inactive request; the
					// task then reports INACTIVE and exits.
					if (!transportProcessor.isImportLocked()) {
						// if lock was removed, cancel the task
						if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
							PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Import lock was removed... Cancel the task!");
						}
						getCallBack().callback(ReadOnlyState.READONLY_INACTIVE);
						return;
					}
				} else {
					if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
						PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "No imports running...");
					}
					break;
				}
			} while (true);

			// Disable Pers cleanup
			PersCleanupEngine.getInstance().requestStop();
			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Pers cleanup thread was stopped...");
			}

			// Update the central config
			PlUtilities.getInstance().updateNzdmInfo(true,
					PcdNzdmReadOnlyApplication.getInstance().getNZDMRegistry()
							.getReadOnlyMessage(Locale.ENGLISH));

			if(PcdNzdmReadOnlyApplication.LOCATION.beDebug()) {
				PcdNzdmReadOnlyApplication.LOCATION.debugT(SUBLOCATION, "Configuration updated...");
			}

			// Notify application that it is now in readOnly
			getCallBack().callback(ReadOnlyState.READONLY_READY);

			if(PcdNzdmReadOnlyApplication.LOCATION.beInfo()) {
				PcdNzdmReadOnlyApplication.LOCATION.infoT(SUBLOCATION, "Task completed successfully...");
			}
		} catch (Exception e) {

			// If the preparation task isn't done, disable readonly by this time
			new ReadOnlyInactiveTask(getCallBack()).execute();
			getCallBack().callback(ReadOnlyState.READONLY_INACTIVE);

			throw new NZDMException(e);
		}
	}
}
