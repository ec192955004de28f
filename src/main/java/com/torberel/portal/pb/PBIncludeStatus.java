/*
 * Fixed set of named include outcomes; each is a Stringable built with its own name and registers
 * itself in a shared table, so a name string maps back to the instance. The private constructor
 * limits instances to the six constants below.
 */
package com.torberel.portal.pb;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

public class PBIncludeStatus extends Stringable
{
	/**
	 * Must stay declared above the constants: static fields initialize in text order, and each
	 * constructor call below puts itself into this table.
	 */
	private static Hashtable instances = new Hashtable(3);

	/**
	 * Upper-cases in the English locale before lookup, so matching ignores case; an unknown name
	 * returns null and a null value throws NullPointerException. Example: "content" becomes
	 * "CONTENT" and returns CONTENT.
	 */
	public static PBIncludeStatus getEnumByString(String value)
	{
		return (PBIncludeStatus) instances.get(value.toUpperCase(Locale.ENGLISH));
	}

	private PBIncludeStatus(String value)
	{
		super(value);
		instances.put(value, this);
	}

	public static PBIncludeStatus TIME_OUT_CACHE_CONTENT = new PBIncludeStatus("TIME_OUT_CACHE_CONTENT");

	public static PBIncludeStatus TIME_OUT_CACHE_CONTENT_CACHE_REF = new PBIncludeStatus("TIME_OUT_CACHE_CONTENT_CACHE_REF");

	public static PBIncludeStatus TIME_OUT_NO_CACHE_CONTENT = new PBIncludeStatus("TIME_OUT_NO_CACHE_CONTENT");

	public static PBIncludeStatus TIME_OUT_NO_CACHE_CONTENT_CACHE_REF = new PBIncludeStatus("TIME_OUT_NO_CACHE_CONTENT_CACHE_REF");

	public static PBIncludeStatus CACHE_CONTENT = new PBIncludeStatus("CACHE_CONTENT");

	public static PBIncludeStatus CONTENT = new PBIncludeStatus("CONTENT");
}
