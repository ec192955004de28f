/*
 * Relays UME principal change events to portal listeners. One shared instance keeps two weak-keyed
 * maps, used as sets with null values: one for listeners on added principals and one for removed
 * principals. registerListener chooses the map by modifier. UME calls objectAdded and
 * objectRemoved, which pass the principal name to each listener in the matching map; assignment
 * and edit events are ignored. After shutdown unsubscribes the instance, getInstance builds a new
 * one, which PortalPrincipalFactory subscribes again.
 */
package com.sap.tc.pcd.proxies.um;

import com.sap.security.api.PrincipalListener;
import com.sap.security.api.UMException;
import com.sap.security.api.UMFactory;
import com.torberel.portal.pcd.umwrapper.IPcdPrincipalListener;

import java.util.Iterator;
import java.util.WeakHashMap;

import javax.naming.NamingException;

public class PortalPrincipalListener implements PrincipalListener {


	private static PortalPrincipalListener INSTANCE = new PortalPrincipalListener();
	/**
	 * Weak keys let a listener that nothing else references drop out without unregisterListener
	 * being called.
	 */
	WeakHashMap listenersForRemove = new WeakHashMap();
	WeakHashMap listenersForAdd =  new WeakHashMap();

	/**
	 * After shutdown, getInstance creates a fresh instance; this old one no longer listens to UME.
	 */
	public void shutdown(){
		UMFactory.getPrincipalFactory().unregisterListener(this);
		this.listenersForAdd = null;
		this.listenersForRemove = null;
		INSTANCE = null;
	}


	public static PortalPrincipalListener getInstance(){
		if (INSTANCE == null) INSTANCE = new PortalPrincipalListener();
		return INSTANCE;
	}

	public void registerListener(IPcdPrincipalListener listener, int modifier){
		switch (modifier){
			case 1:
				this.listenersForAdd.put(listener, null); break;
			case 2:
				this.listenersForRemove.put(listener, null); break;
		}

	}

	public void unregisterListener(IPcdPrincipalListener listener){

		this.listenersForAdd.remove(listener);
		this.listenersForRemove.remove(listener);

	}


	public void objectAdded(String principalName) throws UMException {
		Iterator iterator = listenersForAdd.keySet().iterator();
		while (iterator.hasNext()){
			IPcdPrincipalListener listener = (IPcdPrincipalListener)(iterator.next());
			try {
				listener.principalAdded(principalName);
			} catch (NamingException e) {
				// A listener's NamingException becomes a UMException with the same message, which
				// stops notification of any listeners not yet reached.
				UMException ex = new UMException(e.getMessage());  throw ex;
			}

		}
	}


	public void objectAssigned(String principalName, String targetName) throws UMException {

	}


	public void objectEdited(String principalName) throws UMException {
	}

	public void objectRemoved(String principalName) throws UMException {
		Iterator iterator = listenersForRemove.keySet().iterator();
		while (iterator.hasNext()){
			IPcdPrincipalListener listener = (IPcdPrincipalListener)(iterator.next());
			try {
				listener.principalRemoved(principalName);
			} catch (NamingException e) {
				UMException ex = new UMException(e.getMessage());  throw ex;
			}
		}

	}


	public void objectUnAssigned(String principalName, String targetName) throws UMException {

	}


}
