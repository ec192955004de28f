/*
 * Closed set of string-backed constants. Each constant registers itself in a lookup table when
 * created, so getEnumByString can map text back to the shared instance.
 */
package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Whether a user may take an iView off a page.
 */
public class IviewAvailabilityMode extends Stringable
{
	/**
	 * Declared above the constants, so the table exists when their constructors put themselves
	 * into it.
	 */
	private static Hashtable instances = new Hashtable(2);

	private IviewAvailabilityMode(String value)
	{
		super(value);
		instances.put(value, this);
	}

	public static IviewAvailabilityMode getEnumByString(String value)
	{
		// "mandatory" upper-cases to "MANDATORY". Unknown text gives null, and a null argument
		// throws NullPointerException.
		return (IviewAvailabilityMode)instances.get(value.toUpperCase(Locale.ENGLISH));
	}

	public static IviewAvailabilityMode MANDATORY = new IviewAvailabilityMode("MANDATORY");
	public static IviewAvailabilityMode AVAILABLE = new IviewAvailabilityMode("AVAILABLE");
}
