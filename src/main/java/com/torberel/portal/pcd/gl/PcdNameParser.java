package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.PcdName;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * The class <tt>PcdNameParser</tt> represents an implementation of the
 * <tt>NameParser</tt> interface using the <tt>PcdName</tt>.
 * 
 * The name separator is the "/".
 */
public class PcdNameParser implements NameParser {
	/**
	 * A string constant for the name separater.
	 */
	public static final String NAME_SEPARATOR = "/";

	/**
	 * The constructor of this class does nothing and can be ignored.
	 */
	public PcdNameParser() {
	}

	/**
	 * The method parses the name with the format specified in the paramater.
	 * 
	 * @param name
	 *            the name to be parsed with the actual format of this parser.
	 *            Can not be <tt>null</tt>.
	 * @return the <tt>Name</tt> corresponding to name
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public Name parse(String name) throws NamingException {
		// The text is parsed by PcdName and returned as a CompositeName, not as a PcdName.
		return new PcdName(name).getCompositeName();
	}
}
