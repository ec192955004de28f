/*
 * Factory that builds an IDeploymentHandler for a given event and may fail with
 * DeploymentHookException.
 */
package com.torberel.portal.prt.deployment.hook;

public interface IDeploymentHook {

	public IDeploymentHandler createHandler(IDeploymentEvent event) throws DeploymentHookException;
}
