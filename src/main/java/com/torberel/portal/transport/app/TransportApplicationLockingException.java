/*
 * Exception for failed transport locking that carries the objects which could not be locked and
 * names them, with their lock owners, in its message.
 */
package com.torberel.portal.transport.app;

import java.util.Iterator;
import java.util.List;

/**
 * 
 * This exception is thrown when the locking of objects fails for the transport application.
 * 
 *
 */
public class TransportApplicationLockingException extends
		TransportApplicationException {
	
	private static final long serialVersionUID = 0L;
	
	/**
	 * The same list reference passed to the constructor, also handed back by getLockedObjectsList.
	 */
	private List lockedObjectsList;
	
	public TransportApplicationLockingException(List aLockedObjectsList) {
		super();
		lockedObjectsList = aLockedObjectsList;
	}
	
	/**
	 * Rebuilds the text from the list on each call. Each element is cast to
	 * IExtendedTransportObject and shown as [url|owner], joined by ", ", for example "...locked:
	 * [a|u1], [b|u2]". An empty list leaves only the prefix, and a null owner appears as "null".
	 */
	public String getMessage() {
		StringBuffer sb = new StringBuffer(300);
		sb.append("The following objects could not be locked: ");
		Iterator it = lockedObjectsList.iterator();
		
        while (it.hasNext()) {
        	IExtendedTransportObject lockedObj = (IExtendedTransportObject) it.next();
        	sb.append("[");
        	sb.append(lockedObj.getObjectUrl());
        	sb.append("|");
        	sb.append(lockedObj.getLockOwner());
        	sb.append("]");
        	if(it.hasNext()) {
        		sb.append(", ");
        	}
        }
        
		return sb.toString();
	}
	
	public List getLockedObjectsList() {
		return lockedObjectsList;
	}

}
