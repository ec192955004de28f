package com.torberel.portal.prt.jndisupport.util;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses slash separated registry names such as "runtime/hooks".
 */
public class HierarchicalParser implements NameParser {

	public Name parse(String name) throws NamingException {
		// Each call builds a new name; a leading slash makes it absolute.
		return new RegistryName(name, "/");
	}
}
