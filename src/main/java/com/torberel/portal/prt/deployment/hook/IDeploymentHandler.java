package com.torberel.portal.prt.deployment.hook;

/**
 * Processes a single deployment event and reports whether it handled it.
 */
public interface IDeploymentHandler {

	/**
	 * return false: event not handled
	 * 		    true: event handled
	 */
	boolean handleEvent(IDeploymentEvent e) throws DeploymentHookException;
}
