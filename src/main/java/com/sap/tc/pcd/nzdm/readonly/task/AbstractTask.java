package com.sap.tc.pcd.nzdm.readonly.task;

import com.sap.tc.pcd.nzdm.readonly.PcdNzdmReadOnlyApplication;
import com.torberel.portal.pcd.gl.internal.IAccessToAdminFunctions;
import com.torberel.portal.transport.app.ITransportProcessor;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Abstract task class which encapsulates common tasks for the subclasses.
 *
 */
public abstract class AbstractTask implements Task {

	private static final String SUBLOCATION = "readonly.task.AbstractTask";

	/**
	 * Receives each state the task reaches; tasks never set the application state directly.
	 */
	private PcdNzdmReadOnlyApplication.StateCallBack callBack;

	public AbstractTask(PcdNzdmReadOnlyApplication.StateCallBack aCallBack) {
		this.callBack = aCallBack;
	}
	
	/**
	 * Returns the state callback interface para.
	 */
	protected PcdNzdmReadOnlyApplication.StateCallBack getCallBack() {
		return this.callBack;
	}
	
	/** 
	 * Gets instance of the Transport Processor.
	 * 
	 * @return Transport Processor reference.
	 * @throws NamingException
	 */
	protected static ITransportProcessor getTransportProcessor() throws NamingException {
		// Looked up on every call, so the processor is never cached between tasks.
		Context ctx = new InitialContext();

		// Lookup Pcd Service module
		IAccessToAdminFunctions pcdAdminAccess = (IAccessToAdminFunctions) ctx
				.lookup("com.sap.tc.pcd.gl.srv");

		// Get transport processor
		return (ITransportProcessor) pcdAdminAccess.getTransportProcessor();
	}

	
	/**
	 * Runs the task and logs any failure.
	 */
	public void run() {
		// Used when the task runs on the executor: failures are only logged, because there is no
		// caller to receive them.
		try {
			execute();
		} catch (Exception e) {
			PcdNzdmReadOnlyApplication.LOCATION.errorT(SUBLOCATION, e.getMessage());
		}
	}
}
