/*
 * Three string-backed constants, each put into a lookup table by its constructor, so
 * getEnumByString returns the shared instance for a text.
 */
package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * How an iView's height is set.
 */
public class IviewHeightType extends Stringable
{
	/**
	 * Must be initialized before the constants below; their constructors write into it during
	 * class initialization.
	 */
	private static Hashtable instances = new Hashtable(3);

	private IviewHeightType(String value)
	{
		super(value);
		instances.put(value, this);
	}

	public static IviewHeightType getEnumByString(String value)
	{
		// Matching ignores case through the English locale: "full_page" finds FULL_PAGE. An
		// unknown value returns null.
		return (IviewHeightType)instances.get(value.toUpperCase(Locale.ENGLISH));
	}

	public static IviewHeightType FIXED = new IviewHeightType("FIXED");
	public static IviewHeightType AUTOMATIC = new IviewHeightType("AUTOMATIC");
	public static IviewHeightType FULL_PAGE = new IviewHeightType("FULL_PAGE");
}
