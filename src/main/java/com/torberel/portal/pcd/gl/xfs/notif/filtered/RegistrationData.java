/*
 * Records one observer registration: the observer, the filter id it registered with and an
 * external id.
 */
package com.torberel.portal.pcd.gl.xfs.notif.filtered;

import com.torberel.portal.pcd.gl.notif.IObserver;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

public class RegistrationData   {

	private WeakReference<IObserver> observer;
	private String filterId;
	private String externalId;

	public RegistrationData(IObserver observer, String filterId, String externalId, ReferenceQueue observersRefQueue)   {
		// The observer is held weakly and tied to the supplied queue, so once it is collected the
		// reference is enqueued there and the registration can be recognized as dead.
		this.observer = new WeakReference<IObserver>(observer, observersRefQueue);
		this.filterId = filterId;
		this.externalId = externalId;
	}
	
	public WeakReference<IObserver> getObserver() {
		return observer;
	}

	public String getFilterId()   {
		return filterId;
	}
	
	public boolean equals(Object o)   {
		boolean equal = false;
		RegistrationData otherRegData = (RegistrationData)o;
		// Observers are compared by identity of their referents, while filter and external ids are
		// compared with equals.
		if (otherRegData.getObserver().get() == this.observer.get() 
				&& otherRegData.getFilterId().equals(this.filterId)
				&& otherRegData.getExternalId().equals(this.externalId))   {
			equal = true;
		}
		
		return equal;
	}

	public String getExternalId()   {
		return externalId;
	}

	@Override
	public int hashCode() {
		throw new UnsupportedOperationException("Not implemented for usage in hash-based collections");
	}

	public String toString()   {
		return "Filter id:" + filterId + " external id:" + externalId;
	}
}
