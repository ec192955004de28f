/*
 * Converts strings between short and long forms and checks whether a short string has a long form
 * stored.
 */
package com.torberel.portal.pcd.pl;

import java.util.List;

public interface IShortStringConverter
{
	boolean storesLongString (String shortStr);
	void storesLongStrings (List<String> shortStrs);

	String shortToLong (String shortStr);

	String longToShort (String longStr);
}
