/*
 * Defines a fixed set of two orientation values, each registering itself under its name in a
 * static table. getEnumByString upper-cases its input with the English locale, so lookups ignore
 * case, and it returns null for an unknown name.
 */
package com.torberel.portal.pb.layout.containerdef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

public class ContainerOrientation extends Stringable
{
	// must be initialized before the constants below register themselves
	private static Hashtable instances = new Hashtable(2);

	private ContainerOrientation(String containerOrientation)
	{
		super(containerOrientation);
		instances.put(containerOrientation, this);
	}

	public static ContainerOrientation getEnumByString(String containerOrientation)
	{
		// A null argument throws from toUpperCase.
		return (ContainerOrientation)instances.get(containerOrientation.toUpperCase(Locale.ENGLISH));
	}

	public static ContainerOrientation VERTICAL = new ContainerOrientation("VERTICAL");
	public static ContainerOrientation HORIZONTAL = new ContainerOrientation("HORIZONTAL");
}
