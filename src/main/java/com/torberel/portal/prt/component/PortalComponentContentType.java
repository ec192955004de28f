package com.torberel.portal.prt.component;

import com.torberel.portal.prt.util.Stringable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * this class to handle and describe portal resource types
 */

public class PortalComponentContentType extends Stringable implements Serializable {

	/**
	 * Registry of every content type created so far; parse searches it, so each constructor call
	 * grows it unless the name is already known.
	 */
	private static List mm_knownTypes = new ArrayList();

	public static final PortalComponentContentType HTML = new PortalComponentContentType("text/html");

	public static final PortalComponentContentType WML = new PortalComponentContentType("text/vnd.wap.wml");
	
	public static final PortalComponentContentType RSS = new PortalComponentContentType("text/rss");
	
	public static final PortalComponentContentType XML = new PortalComponentContentType("text/xml");

	private final String mm_type;
	
	/**
	 * Creates a content type and registers it unless a type with the same name is already known.
	 */
	public PortalComponentContentType(String type) {
		super(type);
		mm_type = type;
		// The lookup and the add are under one lock, so two threads creating the same name cannot
		// both register.
		synchronized(mm_knownTypes) {
			if( parse(type) == null ) {
				// Only the first instance per name is registered; later duplicates are still
				// usable objects but parse returns the first.
				mm_knownTypes.add(this);
			}
		}
	}
	 
	/**
	 * @param value
	 * @return the known content type with that name or null
	 */
	public static PortalComponentContentType parse(String value) {
		synchronized(mm_knownTypes) {
			Iterator iter = mm_knownTypes.iterator();
			while( iter.hasNext() ) {
				PortalComponentContentType aType = (PortalComponentContentType)iter.next();
				// Exact, case-sensitive match; a null value never matches and yields null.
				if( aType.mm_type.equals(value) ) return aType;
			}
		}
		return null;
	}
	
	@Override
	public boolean equals(Object otherObject) {
		// Equality depends only on the type string, so a duplicate instance equals the registered
		// one.
		if( otherObject instanceof PortalComponentContentType ) {
			PortalComponentContentType otherType = (PortalComponentContentType)otherObject;
			if( otherType.mm_type.equals( mm_type ) ) return true;
		}
		return false;
	}
	
	
	@Override
	public int hashCode() {
		// Relies on Stringable hashing the same string given to super, keeping hashCode consistent
		// with equals.
		return super.hashCode(); 
	}
}
