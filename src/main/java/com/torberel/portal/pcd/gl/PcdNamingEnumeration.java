package com.torberel.portal.pcd.gl;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * The class <tt>PcdNamingEnumeration</tt> is an implementation of the
 * <tt>NamingEnumeration</tt> interface using the java <tt>Enumeration</tt>.
 */
public class PcdNamingEnumeration implements NamingEnumeration {
	/**
	 * A null wrapped enumeration marks the instance as closed.
	 */
	private static final String ALREADY_CLOSED =
		"The instance of PcdNamingEnumeration was already closed.";

	/**
	 * The java enumeration to be wrapped in this class.
	 */
	Enumeration myEnumeration;

	/**
	 * The constructor of this class can not be used. An instance of
	 * <tt>PcdNamingEnumeration</tt> can only be created with the other
	 * constructors.
	 */
	private PcdNamingEnumeration() {
	};

	/**
	 * This constructor constructs a PcdNamingEnumeration.
	 * 
	 * @param values
	 */
	public PcdNamingEnumeration(Hashtable values) {
		this.myEnumeration = values.elements();
	}

	/**
	 * This constructor constructs a PcdNamingEnumeration.
	 * 
	 * @param entries
	 */
	public PcdNamingEnumeration(Vector entries) {
		this.myEnumeration = entries.elements();
	}

	/**
	 * This constructor constructs a PcdNamingEnumeration.
	 * 
	 * @param actEnum
	 */
	public PcdNamingEnumeration(Enumeration actEnum) {
		this.myEnumeration = actEnum;
	}

	/**
	 * Retrieves the next element in the enumeration.
	 * 
	 * @return the next element in this enumeration
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public Object next() throws NamingException {
		// Once exhausted, the wrapped Enumeration throws NoSuchElementException, not
		// NamingException.
		if (this.myEnumeration != null)
			return this.myEnumeration.nextElement();
		else
			throw new NamingException(ALREADY_CLOSED);
	};

	/**
	 * Retrieves the next element in the enumeration.
	 * 
	 * @return the next element in this enumeration
	 */
	public Object nextElement() {
		// Unlike next, this returns null after close instead of throwing.
		if (this.myEnumeration != null)
			return this.myEnumeration.nextElement();
		else
			return null;
	};

	/**
	 * Determines whether there are any more elements in the enumeration.
	 * 
	 * @return <tt>true</tt> if the enumeration contains more elements;
	 *         <tt>false</tt> otherwise.
	 * @exception NamingException
	 *                if an exception is encountered
	 */
	public boolean hasMore() throws NamingException {
		if (this.myEnumeration != null)
			return this.myEnumeration.hasMoreElements();
		else
			throw new NamingException(ALREADY_CLOSED);
	};

	/**
	 * Determines whether there are any more elements in the enumeration.
	 * 
	 * @return <tt>true</tt> if the enumeration contains more elements;
	 *         <tt>false</tt> otherwise.
	 */
	public boolean hasMoreElements() {
		// After close this reports false instead of throwing as hasMore does.
		if (this.myEnumeration != null)
			return this.myEnumeration.hasMoreElements();
		else
			return false;
	};

	/**
	 * Cancels the enumeration. Calling <tt>close</tt> on an already closed
	 * enumeration throws an exception, as do attempts to use a closed
	 * enumeration (<tt>next</tt>, <tt>hasMore</tt>).
	 * 
	 * @exception NamingException
	 *                if the enumeration was already closed
	 */
	public void close() throws NamingException {
		// Closing a second time throws, so callers must close exactly once.
		if (this.myEnumeration != null) {
			this.myEnumeration = null;
		} else
			throw new NamingException(ALREADY_CLOSED);
	}
}
