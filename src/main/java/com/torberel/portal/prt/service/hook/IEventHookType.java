package com.torberel.portal.prt.service.hook;

import com.torberel.portal.prt.pom.EventType;

/**
 * Event hooks can be used to hook to events of a particular type. An event hook
 * can only hook to a specified set of event types; beyond this, the hook must 
 * be able to filter a subset if necessary. 
 *
 * Any hook which do not implement this interface will be treated and is considered
 * a catch-all hooklet such that it will receive any type of event (including 
 * navigation events).
 */
public interface IEventHookType  
{
    /**
     * Event types this hook is called for; hooks without this interface receive every event.
     */
    public EventType[] getSupportedEventTypes();         
}
