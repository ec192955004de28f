package com.torberel.portal.pcd.gl.xfs;

import com.torberel.portal.pcd.pl.PlAttributes;
import com.torberel.portal.pcd.pl.search.ParseException;
import com.torberel.portal.pcd.pl.search.Substring;

import javax.naming.NamingEnumeration;

/**
 * Default filter for XFS attributes.
 * Supports simple substring filtering on attribute ids only.
 */
public class XfsDefaultAttributeFilter implements IXfsAttributesFilter {
	private Substring[] filters;

	/**
	 * Constructor.
	 * @param filterStrings String array of substrings to be used as filters.
	 * @throws ParseException if one of the passed string parameter is not
	 * in a parsable substring format.
	 */
	public XfsDefaultAttributeFilter(String[] filterStrings) throws ParseException {
		filters = new Substring[filterStrings.length];
		for (int i = 0; i < filterStrings.length; i++) {
			// The array index serves as each Substring's name, giving filters distinct ids such as
			// "0", "1"; a null filterStrings array throws here.
			filters[i] = new Substring(String.valueOf(i), filterStrings[i], null);
		}
	}

	/**
	 * Returns a copy of the attributes without those whose id matches a filter.
	 * @param attributes attributes to be filtered.
	 * @return filtered attributes.
	 */
	public PlAttributes getFilteredAttributes(PlAttributes attributes) {
		PlAttributes clonedAttributes=null;
		if (attributes != null) {
			// Entries are removed from the clone while the ids of the original are enumerated, so
			// the enumeration is not disturbed by the removals.
			clonedAttributes = (PlAttributes) attributes.clone();
			NamingEnumeration attrEnum = attributes.getIDs();
			while (attrEnum.hasMoreElements()) {
				String nextId = (String) attrEnum.nextElement();
				for (int i = 0; i < filters.length; i++) {
					if (filters[i].matches(nextId)) {
						clonedAttributes.remove(nextId);
						// One matching filter is enough to drop an id, so the rest are skipped.
						break;
					}
				}
			}
		}
		// Null input gives null back; with no filters the result is an unchanged clone.
		return clonedAttributes;
	}
}
