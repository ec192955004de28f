package com.torberel.portal.pcd.gl.internal;

/**
 * 
 * 
 * This interface is designed to support timeout management for objects which use soft caches
 * with a timeouted lifecycle. Objects which use such soft caches have the necessity to check
 * and timeout the content before use in (JNDI-) methods (like Attributes.get/put). To avoid the
 * necessity for implementing an own timeout-manager it is possible to implement this 
 * IPcdTimeoutListener interface, register it in corresponding period of usage and unregister 
 * it before the corresponding (JNDI-) method will be left.
 *
 */
public interface IPcdTimeoutListener {
    /**
     * if inheriting class notices in this (asynchronuosly) call
     * that the timeout already expires it has to delete itself
     * (by callin unregisterTimeoutListener in the timeout manager)
     * without doing anything else.
     */
    boolean check();
    
    /**
     * this method will be called synchronously only in the case of an timed out
     * inheriting class. Naturally it has to delete itself from the 
     * timeout manager before starting its processing.
     */
    void timeout();
}
