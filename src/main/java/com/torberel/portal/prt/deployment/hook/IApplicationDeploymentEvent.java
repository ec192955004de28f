/*
 * Extends the base deployment event with a getter for an IDescriptor.
 */
package com.torberel.portal.prt.deployment.hook;

import com.torberel.portal.prt.deployment.descriptor.IDescriptor;

public interface IApplicationDeploymentEvent 
extends IDeploymentEvent 
{
	IDescriptor getDescriptor();
}
