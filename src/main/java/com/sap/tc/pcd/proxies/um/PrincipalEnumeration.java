/*
 * Enumerates the ids from a principal search one look-ahead step at a time. The constructor
 * already fetches the first element, and each nextElement returns the held element and fetches the
 * next one, so hasMoreElements only checks whether an element is held. Depending on the mode it
 * yields raw ids, principal names, or IPortalPrincipal objects resolved through the factory.
 */
package com.sap.tc.pcd.proxies.um;

import com.torberel.portal.pcd.umwrapper.IPortalPrincipal;
import com.torberel.portal.pcd.umwrapper.PortalPrincipalType;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class PrincipalEnumeration implements Enumeration {

	private final		PortalPrincipalType			type;
	private final		Iterator					it;
	private final		int							returnMode ; 
	private final		PortalPrincipalFactory				factory ;
	private final		String						roleFilterPrefix;
	private final		boolean						isRole;

	private Object nextObject = null;

	public PrincipalEnumeration(PortalPrincipalType type, Iterator iterator, 
		int mode, PortalPrincipalFactory factory){
		this.type = type ;
		this.factory = factory ;
		this.isRole = this.type.equals(PortalPrincipalType.ROLE);
		if ( this.isRole )
			this.roleFilterPrefix = this.factory.getRoleFilterPrefix();
		else
			this.roleFilterPrefix = "";
		this.it = iterator; 
		this.returnMode = mode  ;
		nextChecked() ;
	}
 
	public boolean hasMoreElements(){
			return (nextObject != null);
	}
 
	public Object nextElement(){
		if ( nextObject != null ){
			Object returnobject = nextObject;
			nextChecked();
			return returnobject;
		}
		
		throw new NoSuchElementException("No more Elements");
	}
	
	/**
	 * In name or object mode, an id whose lookup throws is skipped silently, so fewer items than
	 * the search found may come out. The loop ends with nextObject null once the iterator runs
	 * dry.
	 */
	private void nextChecked(){
		nextObject = null;
		while ( it.hasNext() ) {
			String id = (String) it.next() ;
			// Roles of other providers than the configured one are skipped
			if ( isRole&& !id.startsWith( this.roleFilterPrefix ))
				continue;
			
			if ( returnMode == PortalPrincipalFactory.MODE_IDS ) {
				nextObject = id ;
				return;
			} else { 
				IPortalPrincipal principal = null ;
				try {
					principal = factory.getPrincipalById( id );
				}
				catch(Exception e){
					continue;	
				}
				if ( returnMode == PortalPrincipalFactory.MODE_NAMES ){
					nextObject = principal.getName();
				} else {
					nextObject = principal ;
				}
				return;
			}
		}
	}

}
