package com.torberel.portal.pcd.gl.internal;

/**
 * 
 * 
 * This interface is designed to support timeout management for objects which use soft caches
 * with a timeouted lifecycle. Objects which use such soft caches have the necessity to check
 * and timeout the content before use in (JNDI-) methods (like Attributes.get/put). To avoid the
 * necessity for implementing an own timeout-manager it is possible to implement this 
 * IPcdTimeoutListener interface.
 *
 */
public interface IPcdTimeoutManager {

    /**
     * Register an IPcdTimeoutListener object in the timeout manager. The manager will
     * cyclic check certain points of time the timeout on the IPcdTimeoutListener object.
     * 
     * @param timeoutListener. Reference to the listener-class
     * 
     * @param timeout_secs. IPcdTimeoutManager single-listener check strategy:
     * 	- Start the timeout listener check strategy for this object if timeout_secs
	 *  	is set >0. This takes place always immediately after registering the 
	 *  	IPcdTimeoutListener object in the timeout manager and continues all the time
	 *  	until IPcdTimeoutListener.check returns false. 
	 *  - if timeout_secs == 0. No single listener check will be done in the normal
	 *  	timeout manager thread. Listener will be called from the outside.
	 *  - if timeout_secs < 0. The listener object will not be registered in the 
	 *  	single-listener check strategy, instead he will be varied and checked in the 
	 *  	progress of the general IPcdTimeoutManager handling.
*/
    void registerTimeoutListener(IPcdTimeoutListener timeoutListener, long timeout_secs, long check_time_msecs);
	/**
	 * see <code>{@link #registerTimeoutListener(IPcdTimeoutListener, long, long) registerTimeoutListener}</code>
	 * but here you get also the possibility to specify an initial delaytime for the periodic
	 * check and timeout mechanism. In the case of a negative timeout_secs the single listener
	 * check_time_msecs strategy plays no role here.
	 * 
	 * @params check_time_msecs. IPcdTimeoutManager periodic manager thread check strategy:
	 * 	- if check_time_msecs > 0 = periodic manager thread check delay is set to this value
	 * 	- if check_time_msecs == -1 = repeatable 10-secs manager thread check. (
	 * 			periodic manager thread delay is set to (to the default) 10-seconds after the
	 * 			last single check whether or not a single listener was checked in between)
	 * 	- if check_time_msecs == -2 = nonrepeatable 10-secs manager thread check. (
	 * 			periodic manager thread delay is changed to (to the default) 10-seconds after a
	 * 			single listener check actually occures)
	 * 			This attribut will be changed dependend on the progress of the single-listener check. 
	 * 			Single-listener check is only done if timeout_secs == -1 or timeout_secs
	 * 			was set in such a way that the listener object is already timed out.
	 * @param initial_delay_msecs. Initial delay time from the registration time of the listener
	 *  	for the manager thread check.  
	 */ 
    void registerTimeoutListener(IPcdTimeoutListener timeoutListener, long timeout_secs, long check_time_msecs, long initial_delay_msecs);
    /**
	 * see <code>{@link #registerTimeoutListener(IPcdTimeoutListener, long, long) registerTimeoutListener}</code>
	 * but here you get also the possibility to specify a repeat flag for the periodic
	 * check and timeout mechanism. In the case of a check_time_msecs_sec == 0 this 
	 * initial_delay_msecs attribut is of course ignored.
      * @params check_time_msecs. IPcdTimeoutManager periodic manager thread check strategy:
	 * 	- if check_time_msecs > 0 = periodic manager thread check delay is set to this value
	 * 	- if check_time_msecs == -1 = repeatable 10-secs manager thread check. (
	 * 			periodic manager thread delay is set to (to the default) 10-seconds after the
	 * 			last single check whether or not a single listener was checked in between)
	 * 	- if check_time_msecs == -2 = nonrepeatable 10-secs manager thread check. (
	 * 			periodic manager thread delay is changed to (to the default) 10-seconds after a
	 * 			single listener check actually occures)
	 * 			This attribut will be changed dependend on the progress of the single-listener check. 
	 * 			Single-listener check is only done if timeout_secs == -1 or timeout_secs
	 * 			was set in such a way that the listener object is already timed out.
	 */    
    void registerTimeoutListener(IPcdTimeoutListener timeoutListener, boolean repeat, long timeout_secs, long check_time_msecs);
    /**
	 * see <code>{@link #registerTimeoutListener(IPcdTimeoutListener, long, long, long) registerTimeoutListener}</code>
	 * but here you get also the possibility to specify a repeat flag for the periodic
	 * check and timeout mechanism.
	 */    
    void registerTimeoutListener(IPcdTimeoutListener timeoutListener, boolean repeat,long timeout_secs, long check_time_msecs, long initial_delay_msecs);

    
    /**
     * A listener has to call this itself, from inside check when it finds it has expired, or
     * before it starts its own work inside timeout.
     */
    void unregisterTimeoutListener(IPcdTimeoutListener timeoutListener);
}
