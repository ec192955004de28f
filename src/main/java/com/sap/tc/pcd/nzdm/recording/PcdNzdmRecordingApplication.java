package com.sap.tc.pcd.nzdm.recording;

import com.sap.tc.lm.nzdm.crr.api.INZDMRegistry;
import com.sap.tc.pcd.nzdm.PcdNzdmEnabledApplication;
import com.torberel.portal.pcd.gl.nzdm.IPcdRecordingApplication;
import com.torberel.portal.pcd.gl.nzdm.api.ChangeEntryWrapper;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * PCD NZDM recording application. It registers at the NZDM registry (JNDI "NZDMRegistry") when
 * the server has one. Recording and replication of PCD changes happen only during a
 * zero-downtime maintenance, which the registry alone can start; without one, nothing is
 * recorded and a change entry handed in is refused.
 */
public class PcdNzdmRecordingApplication extends PcdNzdmEnabledApplication implements IPcdRecordingApplication {

	public static final String SUBLOCATION = "recording.PcdNzdmRecordingApplication";

	/**
	 * Created eagerly when the class loads; registration happens only when init is called.
	 */
	private static final PcdNzdmRecordingApplication instance = new PcdNzdmRecordingApplication();

	private INZDMRegistry nzdmRegistry = null;

	private PcdNzdmRecordingApplication() {
	}

	public static PcdNzdmRecordingApplication getInstance() {
		return instance;
	}

	/**
	 * Registers at the NZDM registry if one is bound; a server without it runs without recording.
	 */
	public void init() {
		try {
			nzdmRegistry = (INZDMRegistry) new InitialContext().lookup("NZDMRegistry");
		} catch (NamingException e) {
			if (LOCATION.beInfo()) {
				LOCATION.infoT("[" + SUBLOCATION + "] No NZDM registry available, PCD changes are not recorded: " + e.getMessage());
			}
			return;
		}
		try {
			nzdmRegistry.registerApplication(this);
		} catch (Exception e) {
			// Allow only one PCD application
			nzdmRegistry.unregisterApplication(this);
			// If this second attempt also fails, the exception is not caught and leaves init.
			nzdmRegistry.registerApplication(this);
		}
	}

	public void unregister() {
		// A no-op when init found no registry or never ran; clearing the field makes a second call
		// harmless.
		if (nzdmRegistry != null) {
			nzdmRegistry.unregisterApplication(this);
			nzdmRegistry = null;
		}
	}

	public String getDescription() {
		return "PCD NZDM Recording Application";
	}

	public boolean isRecording() {
		return false;
	}

	public boolean isReplicating() {
		return false;
	}

	public void recordChangeEntry(ChangeEntryWrapper changeEntry) throws Exception {
		throw new IllegalStateException("[" + SUBLOCATION + "] No zero-downtime maintenance is recording PCD changes.");
	}
}
