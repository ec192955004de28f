package com.torberel.portal.pb.layout.taglib.variabledef;

import com.torberel.portal.prt.util.Stringable;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Defines the different run times of a resource as a set of global constants. This class can not
 * be instantiated.
 */
public class RunMode extends Stringable {

	/**
	 * Keyed by the upper-case mode name; filled only by the private constructor, so it holds
	 * exactly the constants declared below.
	 */
	private static Hashtable instances;

	static {
		// Must run before the constant initializers below, since each constructor call puts into
		// this table.
		instances = new Hashtable(2);
	}
	
	private RunMode(String runMode) {
		super(runMode);
		instances.put(runMode,this);
	}
	
	/**
	 * Returns an instance of a run mode class based on a string or null if no such class exists.
	 * @param runMode the run mode represented as string
	 * @return an instance of a run mode class based on a string or null if no such class exists.
	 */
	public static RunMode getEnumByString(String runMode) {
		// Lookup is case-insensitive because keys are stored upper case; a null argument throws a
		// NullPointerException here.
		Object o = instances.get(runMode.toUpperCase(Locale.ENGLISH));
		return (RunMode) o;
	}

	/** Resource is activated at run time */
	public static RunMode RUN_TIME = new RunMode("RUN_TIME");
	
	/** Resource is activated at design time */
	public static RunMode DESIGN_TIME = new RunMode("DESIGN_TIME");
	
}
