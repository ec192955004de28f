/*
 * Editability levels ordered by an integer rank, with three built-in constants: STANDARD (3),
 * EXPERT (7) and UNKNOWN (10). Each constructed instance registers itself in a static set. The two
 * parse methods scan that set to map a name, ignoring case, or a rank back to an instance, and
 * fall back to UNKNOWN. Subclasses can add further levels through the protected constructor.
 */
package com.torberel.portal.design;

import java.util.HashSet;
import java.util.Set;

public class EditabilityLevel implements Comparable {
	
	/**
	 * Must stay declared above the constants: static fields initialize in textual order, and each
	 * constant's constructor adds itself to this set.
	 */
	private static final Set levels = new HashSet();
	public static final EditabilityLevel STANDARD = new EditabilityLevel( 3, "standard" );
	public static final EditabilityLevel EXPERT = new EditabilityLevel( 7, "expert" );
	public static final EditabilityLevel UNKNOWN = new EditabilityLevel( 10, "unknown" );
	
	private final int level;
	private final String name;
	
	protected EditabilityLevel( final int level, final String name ) {
		this.level = level;
		this.name = name;
		// Both fields are assigned before this check because equals and hashCode read them.
		if( levels.contains( this ) ) {
			throw new IllegalStateException( new StringBuffer().append( "Duplicate level: " ).append( level ).append( "/" ).append( name ).append( "\"." ).toString() );
		}
		levels.add( this );
	}
	
	public final int getLevel() {
		return level;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Case-insensitive match, e.g. "Expert" returns EXPERT; an unmatched or null name yields
	 * UNKNOWN, never null.
	 */
	public final static EditabilityLevel parse( final String name ) {
		final EditabilityLevel[] levels = getLevels();
		for( int i = levels.length; --i >= 0; ) {
			if( levels[i].getName().equalsIgnoreCase( name ) ) {
				return levels[i];
			}
		}
		return UNKNOWN;
	}
	
	/**
	 * Exact rank match, e.g. 7 gives EXPERT while 5 gives UNKNOWN.
	 */
	public final static EditabilityLevel parse( final int level ) {
		final EditabilityLevel[] levels = getLevels();
		for( int i = levels.length; --i >= 0; ) {
			if( levels[i].getLevel() == level ) {
				return levels[i];
			}
		}
		return UNKNOWN;
	}
	
	public final static EditabilityLevel[] getLevels() {
		return (EditabilityLevel[])levels.toArray( new EditabilityLevel[ levels.size() ] );
	}
	
	/**
	 * Renders as [name/rank], e.g. [expert/7].
	 */
	public String toString(){
		return new StringBuffer( 32 ).append( "[" ).append( getName() ).append( "/" ).append( getLevel() ).append( "]" ).toString();
	}
	
	public boolean equals( final Object otherObject ) {
		if( otherObject == null || !( otherObject instanceof EditabilityLevel ) ) {
			return false;
		}
		return ( (EditabilityLevel )otherObject ).getLevel() == getLevel();
	}
	
	public int hashCode() {
		return getName().hashCode() * ( getLevel() + 1 );
	}
	
	/**
	 * Orders by rank difference: STANDARD against EXPERT gives 3 - 7 = -4. A null argument throws
	 * NullPointerException, and any other type throws IllegalArgumentException.
	 */
	public int compareTo( final Object otherObject ) {
		if( otherObject == null ) {
			throw new NullPointerException();
		}
		if( !(otherObject instanceof EditabilityLevel ) ) {
			throw new IllegalArgumentException( new StringBuffer().append( "Objects of type \"" ).append( otherObject.getClass().getName() ).append( "\" cannot be compared." ).toString() );
		}
		return getLevel() - ( (EditabilityLevel)otherObject ).getLevel();
	}
	
}
