package com.torberel.portal.prt.event;

import com.torberel.portal.prt.pom.IEvent;
import com.torberel.portal.prt.pom.NodeMode;

/**
 * Invoked if the <tt>NodeMode</tt> of a <tt>INode</tt> instance has been changed.
 *
 */
public interface IModeChangeEvent extends IEvent
{

    
    /**
     * Returns the actual <tt>NodeMode</tt> of the object, that fired
     * the event.
     * 
     * @return actual <tt>NodeMode</tt>
     */
    NodeMode getNewMode();

}
