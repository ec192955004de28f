/*
 * Registered CSS property names, one instance per distinct text. The protected constructor rejects
 * empty or repeated text and adds each new instance to a static set. parse scans that set to map
 * text back to its instance. Equality, hashing and printing all use the text alone.
 */
package com.torberel.portal.design;

import java.util.HashSet;
import java.util.Set;

public class CssProperty {


	protected final String cssPropertyText;

	/**
	 * Registry of every constructed instance; it is declared before dummy so the set exists before
	 * ImageCssProperty is initialized, and nothing in this class removes entries.
	 */
	private static final Set cssProperties = new HashSet();
	// forces ImageCssProperty to be initialized together with this class
	private static final ImageCssProperty dummy = ImageCssProperty.BACKGROUND_IMAGE;

	/**
	 * Throws, so every instance must pass through the validating protected constructor.
	 */
	private CssProperty() {
		throw new UnsupportedOperationException();
	}

	protected CssProperty( final String cssText ) {
		if( cssText == null || cssText.length() == 0 ) {
			throw new IllegalArgumentException( new StringBuffer().append( "Invalid cssText: \"" ).append( cssText ).append( "\"." ).toString() );
		}
		// parse compares against every registered text, so constructing a second "color" throws
		// IllegalStateException.
		if( parse( cssText ) != null ) {
			throw new IllegalStateException( new StringBuffer().append( "\"" ).append( cssText ).append( "\" is already contained." ).toString() );
		}
		cssPropertyText = cssText;
		// Added only after cssPropertyText is set, because hashCode reads it when the HashSet
		// stores the instance.
		cssProperties.add( this );
	}

	public final static CssProperty[] getAllCssProperties() {
		return (CssProperty[])cssProperties.toArray( new CssProperty[ cssProperties.size() ] );
	}

	/**
	 * Linear scan over a fresh array copy; unknown or null text returns null, and since texts are
	 * unique at most one entry can match.
	 */
	public final static CssProperty parse( final String cssText ) {
		final CssProperty[] properties = getAllCssProperties();
		for( int i = properties.length; --i >= 0; ) {
			if( properties[i].getCssPropertyText().equals( cssText ) ) {
				return properties[i];
			}
		}
		return null;
	}

	public String getCssPropertyText() {
		return cssPropertyText;
	}

	/**
	 * Compares text only, in line with the uniqueness the constructor enforces, and hashCode below
	 * agrees with it.
	 */
	public final boolean equals( Object obj ) {
		if( !(obj instanceof CssProperty ) ) {
			return false;
		}
		return getCssPropertyText().equals( ((CssProperty)obj).getCssPropertyText() );
	}

	public final int hashCode() {
		return getCssPropertyText().hashCode();
	}

	public final String toString() {
		return getCssPropertyText();
	}
}
