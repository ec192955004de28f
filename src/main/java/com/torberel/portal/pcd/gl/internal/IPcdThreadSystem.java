package com.torberel.portal.pcd.gl.internal;

/**
 * Interface for the ThreadSystem service
 * 
 *
 */
public interface IPcdThreadSystem {
	
    /**
     * Start a thread contained in the enterprise application (i.e. the *_EAR.ear)
     * (using the given threadgroup for grouping the threads).
     */
	public void startThread(Runnable target, String name, String threadgroup);
	
    /**
     * Execute a Runnable in a thread containing only this Runnable and nothing else
     * (using the given threadgroup for grouping the threads).
     * As soon as the Runnable is finished its container thread is destroyed.
     */
	public void executeInDedicatedThread(Runnable target, String name, String threadgroup);
	
}
