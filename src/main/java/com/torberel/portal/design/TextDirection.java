package com.torberel.portal.design;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * defines the allows text direction ("RTL" or "LTR") for a designelement.
 */
public class TextDirection { 
	// must be initialized before the constants below, whose constructors register in it
	public final static Set members = new HashSet(4);
	/**
	 * Contains the regular web text direction from the right to left.
	 */
	public static final TextDirection RIGHT_TO_LEFT = new TextDirection("RTL", false);
	/**
	 * Contains the regular text direction from the left to right.
	 */
	public static final TextDirection LEFT_TO_RIGHT = new TextDirection("LTR", false);
	/**
	 * Contains the abstract text direction <code>unkown</code>.
	 */
	public static final TextDirection UNKNOWN = new TextDirection("unknown", true);
	
	/**
	 * creates a new text direction using an unique id and its abstraction level
	 * and adds this to the internal list of all text directions
	 * @param id the unique id of the text direction
	 * @param isAbstract if the direction can be only used as an abstract direction using "unknown"
	 */
	private TextDirection(final String id, boolean isAbstract) {
		// Every instance adds itself to members, so the constructor must stay private or the set
		// of known directions would grow.
		this.id = id;
		members.add(this);
		this.isAbstract = isAbstract;
	}
	
	/**
	 * @return the id of this text direction
	 */
	String getId() {
		return id;
	}
	
	public String toString() {
		return getId();
	}
	
	public int hashCode() {
		// Hashes on the id as written but equals ignores case; that is consistent only because all
		// the ids here are fixed constants.
		return getId().hashCode();	
	}
	
	/**
	 * Ids are compared without regard to case, so "rtl" equals RIGHT_TO_LEFT.
	 */
	public boolean equals(final Object otherObject) {
		if (! (otherObject instanceof TextDirection)) return false;
		return (getId().equalsIgnoreCase(((TextDirection)otherObject).getId()));
	}
	
	
    public Object clone() throws CloneNotSupportedException {
        // Cloning is refused so that each direction exists as exactly one instance.
        throw new CloneNotSupportedException();
    }
    
	/**
	 * @return all supported text directions
	 */
	public static TextDirection[] getAllTextDirections() {
		// Order follows the HashSet and is not defined.
		return (TextDirection[])(members.toArray(new TextDirection[members.size()]));
	}
	
	/**
	 * @return all concrete (not abstract) supported text directions, this should be a defined actor for the concrete product/system
	 */
	public static TextDirection[] getAllNotAbstractTextDirections() {
		TextDirection[] all = getAllTextDirections();
		List result = new ArrayList(all.length);
		// UNKNOWN is the only abstract constant, so the result holds RTL and LTR in no set order.
		for (int i = all.length; --i >=0; ) {
			if (!all[i].isAbstract()) {
				result.add(all[i]);
			}
		}
		return (TextDirection[])result.toArray(new TextDirection[result.size()]);
	}
	
	/**
	 * @return the requested text direction using the id as string
	 */
	public static TextDirection parse(final String id) {
		// Only the registered constants are searched. An unknown id or null falls through to
		// UNKNOWN, so this method never returns null.
		TextDirection[] all = getAllTextDirections();
		for (int i = all.length; --i >=0; ) {
			if (all[i].getId().equalsIgnoreCase(id)) {
				return all[i];
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * @return if this text direction is an abstraction level
	 */
	public boolean isAbstract() {
		return isAbstract;
	}

	private final String id;
	private final boolean isAbstract;
}
