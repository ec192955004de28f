/*
 * Every deployment event reports its DeploymentEventType and an application name.
 */
package com.torberel.portal.prt.deployment.hook;

public interface IDeploymentEvent {

	public DeploymentEventType getType();
	public String getApplicationName();

}
