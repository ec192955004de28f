package com.sap.tc.pcd.nzdm.readonly;

import com.sap.engine.frame.core.thread.ThreadSystem;
import com.sap.engine.frame.core.thread.execution.Executor;
import com.sap.tc.lm.nzdm.crr.api.INZDMReadOnlyApplication;
import com.sap.tc.lm.nzdm.crr.api.INZDMRegistry;
import com.sap.tc.lm.nzdm.crr.api.NZDMException;
import com.sap.tc.lm.nzdm.crr.api.ReadOnlyState;
import com.sap.tc.logging.Category;
import com.sap.tc.pcd.nzdm.PcdNzdmEnabledApplication;
import com.sap.tc.pcd.nzdm.readonly.task.ReadOnlyInactiveTask;
import com.sap.tc.pcd.nzdm.readonly.task.ReadOnlyPrepareOnInitTask;
import com.sap.tc.pcd.nzdm.readonly.task.ReadOnlyPrepareTask;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * PCD NZDM read only application
 * 
 */
public class PcdNzdmReadOnlyApplication extends PcdNzdmEnabledApplication
		implements INZDMReadOnlyApplication {

	public static final String SUBLOCATION = "readonly.PcdNzdmReadOnlyApplication";

	/** Thread name and parameters for Nzdm activities */
	private static final String PCD_NZDM_THREAD_NAME = "PCD_NZDM_THREAD";
	/**
	 * One worker and a queue of one, so preparation tasks never run in parallel with each other.
	 */
	private static final int MAX_NZDM_PARALLEL_THREADS = 1;
	private static final int MAX_NZDM_THREADS_IN_QUEUE = 1;

	/** Reference of the Nzdm Registry */
	private INZDMRegistry nzdmRegistry = null;

	/** Flag which shows if the application is registered in the registry */
	private boolean isRegistered = false;

	/** Thread to run Nzdm jobs */
	private ThreadSystem threadSystem = null;
	private Executor threadExecutor = null;

	/** Saves the read only state internally */
	private ReadOnlyState currentState = ReadOnlyState.READONLY_INACTIVE;

	/**
	 * The application implements "Singleton" design pattern because it is
	 * important to have the application registered only once.
	 */
	private static PcdNzdmReadOnlyApplication instance = new PcdNzdmReadOnlyApplication();
	/**
	 * Tasks report state changes through this callback, which goes to the singleton's synchronized
	 * setter.
	 */
	private static StateCallBack stateCallBack = new StateCallBack() {
		@Override
		public void callback(ReadOnlyState state) {
			instance.setState(state);
		}
	};

	/**
	 * Private constructor.
	 */
	private PcdNzdmReadOnlyApplication() {
	}

	/**
	 * Returns the only possible instance of the application.
	 * 
	 * @return reference to the instance of the application.
	 */
	public static PcdNzdmReadOnlyApplication getInstance() {
		return instance;
	}

	/**
	 * Used for application initialization and custom code initialization.
	 * 
	 * @param threadSystem
	 *            the reference to the Thread System from the Container
	 * @throws NamingException
	 */
	public void init(ThreadSystem threadSystem) throws NamingException {
		this.threadSystem = threadSystem;

		// Create executor
		threadExecutor = threadSystem.createExecutor(PCD_NZDM_THREAD_NAME,
				MAX_NZDM_PARALLEL_THREADS, MAX_NZDM_THREADS_IN_QUEUE);

		// Register application
		InitialContext initialContext = new InitialContext();
		// A NamingException from this lookup propagates before the application is marked
		// registered.
		nzdmRegistry = (INZDMRegistry) initialContext.lookup("NZDMRegistry");
		// If registering fails, the application is unregistered and registered again; a second
		// failure propagates and isRegistered stays false.
		try {
			nzdmRegistry.registerApplication(this);
		} catch (Exception e) {
			// Allow only one PCD application
			nzdmRegistry.unregisterApplication(this);
			nzdmRegistry.registerApplication(this);
		}
		isRegistered = true;

		// When info tracing is off, the event is still recorded as a warning in the server
		// category.
		if(LOCATION.beInfo()) {
			LOCATION.infoT(SUBLOCATION, "Application registered successfully...");
		} else {
			Category.SYS_SERVER.warningT(LOCATION, "PcdNzdmReadOnlyApplication registered successfully...");
		}
	}

	/**
	 * Unregisters this application from nzdm registry
	 */
	public void unregister() {
		// Order matters: the registry reference is cleared after unregistering, and the executor
		// is destroyed last.
		nzdmRegistry.unregisterApplication(this);
		nzdmRegistry = null;
		isRegistered = false;
		threadSystem.destroyExecutor(threadExecutor);

		if(LOCATION.beInfo()) {
			LOCATION.infoT(SUBLOCATION, "Application unregistered...");
		} else {
			Category.SYS_SERVER.warningT(LOCATION, "PcdNzdmReadOnlyApplication unregistered...");
		}
	}

	/**
	 * @return Returns the nzdmRegistry.
	 */
	public INZDMRegistry getNZDMRegistry() {
		return this.nzdmRegistry;
	}

	/**
	 * @return the application description.
	 */
	public String getDescription() {
		return "PCD NZDM Read Only Application";
	}

	/**
	 * Get the internal application state.
	 * 
	 * @return internal application read only state.
	 */
	public ReadOnlyState getReadOnlyState() {
		return currentState;
	}

	/**
	 * Switching to the prepare state may run asynchronously. An additional
	 * call is then necessary to check whether the read only mode is ready.
	 */
	public void setReadOnlyState(ReadOnlyState toState) throws NZDMException {
		if(LOCATION.beInfo()) {
			LOCATION.infoT(SUBLOCATION, "Requested state: " + toState.toString());
		}

		// Check if the requested state makes sense
		validateState(toState);

		// Process the requested state
		switch (toState.getID()) {
		// IDs: 'a' active, 'i' inactive, 'p' preparing. 'r' (ready) is never a valid target here
		// because validateState rejects it from every current state.
		case 'a':
			switch2ReadOnlyActive();
			break;
		case 'i':
			switch2ReadOnlyInactive();
			break;
		case 'p':
			switch2ReadOnlyPrepare();
			break;
		default:
			throw new IllegalStateException(
					"[PcdNzdmReadOnlyApplication] Illegal state was received:"
							+ toState.toString());
		}

		if(LOCATION.beInfo()) {
			LOCATION.infoT(SUBLOCATION, "New read only state: " + currentState.toString());
		} else {
			// This branch logs the requested state, not currentState, which may still be PREPARING
			// while the task runs asynchronously.
			Category.SYS_SERVER.warningT(LOCATION, "New read only state: {0}", toState.toString());
		}
	}

	synchronized private void setState(ReadOnlyState readOnlyState) {
		this.currentState = readOnlyState;
	}

	/**
	 * Approves or disapproves the requested state.
	 * 
	 * @param toState
	 *            requested state.
	 * @throws NZDMException
	 *             if there is an illegal state transition request.
	 */
	private void validateState(ReadOnlyState toState) throws NZDMException {
		// Allowed moves: active to inactive, inactive to preparing, ready to anything but
		// preparing. While preparing, no request is accepted until a task reports back.
		switch (currentState.getID()) {

		case 'a': // ReadOnlyState.READONLY_ACTIVE
			if (!toState.equals(ReadOnlyState.READONLY_INACTIVE)) {
				throw new NZDMException("Can not move from {0} to {1}.",
						new Object[] { currentState, toState });
			}
			break;

		case 'i': // ReadOnlyState.READONLY_INACTIVE
			if (!toState.equals(ReadOnlyState.READONLY_PREPARING)) {
				throw new NZDMException("Can not change from {0} to {1}.",
						new Object[] { currentState, toState });
			}
			break;

		case 'r':
			if (toState.equals(ReadOnlyState.READONLY_PREPARING)) {
				throw new NZDMException("Can not move from {0} to {1}.",
						new Object[] { currentState, toState });
			}
			break;

		case 'p': // ReadOnlyState.READONLY_PREPARING
			throw new NZDMException(
					"Can not modify state at current state: {0}",
					new Object[] { currentState });

		default:
			throw new IllegalStateException(
					"[PcdNzdmReadOnlyApplication] Illegal state:"
							+ currentState.toString());
		}
	}

	/**
	 * Switches the application to active state. It is important to note that
	 * this method only disables the internal read only state. Other application
	 * components must be informed themselves about the application state
	 * transition.
	 * 
	 * @throws NZDMException
	 */
	private void switch2ReadOnlyActive() throws NZDMException {
		setState(ReadOnlyState.READONLY_ACTIVE);
	}

	/**
	 * Switches the application to readOnly prepare state. It is important to
	 * note that this method only requests transition to the read only prepare
	 * state. Other application components must send their own acknowledgments
	 * for the state transition.
	 * 
	 * This preparation may take longer (due to ongoing import) so it is
	 * executed in a dedicated thread.
	 * 
	 * @throws NZDMException
	 */
	private void switch2ReadOnlyPrepare() throws NZDMException {
		setState(ReadOnlyState.READONLY_PREPARING);

		// Before init has registered the application there is no executor, so the task runs
		// synchronously on the caller's thread.
		if (!isRegistered) {
			// This preparation must be executed sequentially.
			new ReadOnlyPrepareOnInitTask(stateCallBack).execute();
		} else {
			// This could take longer
			threadExecutor.execute(new ReadOnlyPrepareTask(stateCallBack));
		}

	}

	/**
	 * Switches the application to the default/readOnly inactive state.
	 * 
	 * @throws NZDMException
	 */
	private void switch2ReadOnlyInactive() throws NZDMException {
		// Runs synchronously; the state becomes INACTIVE only through the task's callback, so a
		// failure leaves it unchanged.
		new ReadOnlyInactiveTask(stateCallBack).execute();
	}

	public interface StateCallBack {
		void callback(ReadOnlyState readOnlyState);
	}
}
