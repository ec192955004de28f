/*
 * Registers MBeans under a name and removes them by that name; failures are reported as
 * JMException.
 */
package com.torberel.portal.pcd.gl.internal;

import javax.management.JMException;

public interface IJmxProxy 
{
	public void registerMBean(Object mbean, String mbeanName) throws JMException;
	
	public void unregisterMBean(String mbeanName) throws JMException;
}
