/*
 * Two string-backed constants that register themselves in a table on creation, so getEnumByString
 * maps text to the shared instance.
 */
package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Whether an iView's tray shows open or closed.
 */
public class IviewTrayExpansionMode extends Stringable
{
	/**
	 * Placed above the constants so it is already created when their constructors add to it.
	 */
	private static Hashtable instances = new Hashtable(2);

	private IviewTrayExpansionMode(String value)
	{
		super(value);
		instances.put(value, this);
	}

	public static IviewTrayExpansionMode getEnumByString(String value)
	{
		// Upper-cased with the English locale, so "open" finds OPEN; any other text returns null.
		return (IviewTrayExpansionMode)instances.get(value.toUpperCase(Locale.ENGLISH));
	}

	public static IviewTrayExpansionMode OPEN = new IviewTrayExpansionMode("OPEN");
	public static IviewTrayExpansionMode CLOSE = new IviewTrayExpansionMode("CLOSE");
}
