/*
 * Decides for each event whether a registered listener receives it.
 */
package com.torberel.portal.prt.pom;

public interface IEventFilter {

    boolean accept(IEvent aEvent);

}
