/*
 * Deployment event for one entry, giving its name, target name and a content stream whose
 * retrieval may throw.
 */
package com.torberel.portal.prt.deployment.hook;

import java.io.InputStream;

public interface IDeploymentEntryEvent 
	extends IDeploymentEvent {

	String getEntryName();
	InputStream getInputStream() throws DeploymentHookException;
	String getTargetName();
}
