/*
 * Stand-in for the application server's timeout service: a listener called on each timeout; timeout() runs only
 * when check() agrees.
 */
package com.sap.engine.services.timeout;

public interface TimeoutListener {

    public boolean check();

    public void timeout();
}
