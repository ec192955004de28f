package com.torberel.portal.pb.iviewdef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * How an iView is put on its page: embedded in it, in its own frame (URL) or pumped.
 */
public class IviewIsolationMode extends Stringable
{
	/**
	 * Declared before the constants, since static fields initialise in order and the constructors
	 * write into this table.
	 */
	private static Hashtable instances = new Hashtable(3);

	private IviewIsolationMode(String value)
	{
		super(value);
		instances.put(value, this);
	}

	public static IviewIsolationMode getEnumByString(String value)
	{
		// "url" and "Url" both find URL. An unknown value returns null, and a null argument throws
		// NullPointerException.
		return (IviewIsolationMode)instances.get(value.toUpperCase(Locale.ENGLISH));
	}

	/**
	 * There is one instance per value, which the == checks in PageLayout and ContainerTag rely on.
	 */
	public static IviewIsolationMode EMBEDDED = new IviewIsolationMode("EMBEDDED");
	public static IviewIsolationMode URL = new IviewIsolationMode("URL");
	public static IviewIsolationMode PUMPED = new IviewIsolationMode("PUMPED");
}
