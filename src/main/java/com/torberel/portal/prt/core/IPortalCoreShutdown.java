package com.torberel.portal.prt.core;

/**
 * When implementing this interface, called method will be used when core is
 * shutting down.
 */
public interface IPortalCoreShutdown {
	
    /**
     * called when  start shut-down proccess
     */
    public void shutdown();
}
