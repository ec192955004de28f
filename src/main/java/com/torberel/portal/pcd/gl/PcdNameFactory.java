package com.torberel.portal.pcd.gl;

import com.torberel.portal.pcd.pl.PcdExternalName;
import com.torberel.portal.pcd.pl.PlUtilities;

import javax.naming.InvalidNameException;

/**
 * A factory to create PCD names.
 * 
 * Use the getInstance() method to get an instance.
 * 
 * Every PcdName contains an array of PcdNameElements which represent the single
 * name elements. Duplicates in the array are shared by references. Duplicates
 * in different PcdName are as well shared by reference.
 */
public class PcdNameFactory implements IPcdNameFactory {

	/**
	 * Stateless singleton; all names it creates are independent objects.
	 */
	private static PcdNameFactory INSTANCE = new PcdNameFactory();

	private PcdNameFactory() {
	}

	public static IPcdNameFactory getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates an empty PcdName.
	 * 
	 */
	public IPcdName createPcdName() {
		return new PcdExternalName();
	}

	/**
	 * Creates an empty PcdName with initial capacity. Use this if you know that the initial name will get a certain
	 * number of PcdNameElements. Use this to avoid intermediate PcdName resize.
	 * 
	 */
	public IPcdName createPcdName(int initialCapacity) {
		// The default delimiter '/' with checking enabled matches createPcdName(String).
		return new PcdExternalName(initialCapacity, '/', true);
	}

	/**
	 * Creates a PcdName from a String with default delimiter '/'.
	 * 
	 * @param name
	 *            the name as String
	 * @exception InvalidNameException
	 *                in case the String could not be translated into a PcdName
	 */
	public IPcdName createPcdName(String name) throws InvalidNameException {
		PcdExternalName pcdName = new PcdExternalName();
		return tokenizeIntoPcdName(pcdName, name, '/', true);
	}

	/**
	 * Creates a PcdName from a String with default delimiter '/' and sets it into read only mode.
	 * 
	 * @param name
	 *            the name as String
	 * @exception InvalidNameException
	 *                in case the String could not be translated into a PcdName
	 */
	public IPcdName createReadOnlyPcdName(String name) throws InvalidNameException {
		// setReadOnly is applied after tokenizing, since filling the name requires it to be
		// writable.
		return createPcdName(name).setReadOnly();
	}

	/**
	 * Creates an empty PcdName and permanently sets delimiter and check-behaviour.
	 * 
	 * Use this for PcdNames which have to be built incrementally and should have a different delimiter than the
	 * default '/'.
	 * 
	 */
	public IPcdName createPcdName(int initialCapacity, char delimiterChar, boolean checkCorrectness) {
		return new PcdExternalName(initialCapacity, delimiterChar, checkCorrectness);
	}

	/**
	 * Creates a PcdName from a String with specified delimiter and permanently sets delimiter and check-behaviour.
	 * 
	 * @param name
	 *            the name as String
	 * @exception InvalidNameException
	 *                in case the String could not be translated into a PcdName
	 */
	public IPcdName createPcdName(String name, char delimiterChar, boolean checkCorrectness) throws InvalidNameException {
		PcdExternalName pcdName = new PcdExternalName(delimiterChar, checkCorrectness);
		return tokenizeIntoPcdName(pcdName, name, delimiterChar, checkCorrectness);
	}

	/**
	 * Creates a PcdName from a String with specified delimiter and permanently sets delimiter and check-behaviour and
	 * sets it into read only mode.
	 * 
	 * @param name
	 *            the name as String
	 * @exception InvalidNameException
	 *                in case the String could not be translated into a PcdName
	 */
	public IPcdName createReadOnlyPcdName(String name, char delimiterChar, boolean checkCorrectness)
			throws InvalidNameException {
		return createPcdName(name, delimiterChar, checkCorrectness).setReadOnly();
	}

	/**
	 * Translates a non-null String with given delimiter into PcdName, checking for valid PcdNameElements if
	 * checkCorrectness is true. Empty elements between delimiters are skipped. Some string instances are shared if
	 * the String contains several equal PcdNameElements.
	 * 
	 */
	private static PcdExternalName tokenizeIntoPcdName(PcdExternalName pcdName, String name, char delimiterChar,
			boolean checkCorrectness) throws InvalidNameException {

		int beginIndex = 0;
		int index = name.indexOf(delimiterChar, 0);
		int length = name.length();

		// An empty string produces an empty name rather than an exception.
		if (length == 0)
			return pcdName;

		do {
			// Equal indices mean an empty element, as with a leading or doubled delimiter; it is
			// skipped. For example, "/a//b/" yields ["a", "b"].
			if (beginIndex != index) {
				// This is reached only on the first pass when there is no delimiter at all, so the
				// whole string is one element.
				if ((index == -1) && (beginIndex == 0)) {
					// the name contains only one name element
					if (checkCorrectness) {
						char[] singlePcdNameElement = new char[length - beginIndex];
						name.getChars(beginIndex, length, singlePcdNameElement, 0);
						pcdName.add(getCanonicalString(new String(singlePcdNameElement)));
					} else {
						char[] singlePcdNameElement = new char[length - beginIndex];
						name.getChars(beginIndex, length, singlePcdNameElement, 0);
						pcdName.addUnchecked(getCanonicalString(new String(singlePcdNameElement)));
					}
				} else {
					// the name element ends before the next delimiter
					if (checkCorrectness) {
						char[] singlePcdNameElement = new char[index - beginIndex];
						name.getChars(beginIndex, index, singlePcdNameElement, 0);
						pcdName.add(getCanonicalString(new String(singlePcdNameElement)));
					} else {
						char[] singlePcdNameElement = new char[index - beginIndex];
						name.getChars(beginIndex, index, singlePcdNameElement, 0);
						pcdName.addUnchecked(getCanonicalString(new String(singlePcdNameElement)));
					}
				}
			}

			// Ends the loop when the first pass found no delimiter; later passes exit through the
			// while condition.
			if (index == -1)
				return pcdName;

			// move indices
			beginIndex = index + 1;
			index = name.indexOf(delimiterChar, beginIndex);
		} while (index != -1);

		// Handles text after the last delimiter; when the name ends with a delimiter, beginIndex
		// equals length and nothing is added.
		if (beginIndex != length) {
			// the last name begins at beginIndex and until the end of the String name
			if (checkCorrectness) {
				char[] singlePcdNameElement = new char[length - beginIndex];
				name.getChars(beginIndex, length, singlePcdNameElement, 0);
				pcdName.add(getCanonicalString(new String(singlePcdNameElement)));
			} else {
				char[] singlePcdNameElement = new char[length - beginIndex];
				name.getChars(beginIndex, length, singlePcdNameElement, 0);
				pcdName.addUnchecked(getCanonicalString(new String(singlePcdNameElement)));
			}
		}
		return pcdName;
	}

	/**
	 * Returns the canonical string related to the equality of the given string.
	 * 
	 * @param str
	 *            the string
	 * @return the canonical string like in the string pool of the platform
	 */
	private static String getCanonicalString(String str) {
		// Equal elements are pooled so that repeated element strings share one instance.
		return PlUtilities.getInstance().getStringPool().getCanonicalString(str);
	}
}
