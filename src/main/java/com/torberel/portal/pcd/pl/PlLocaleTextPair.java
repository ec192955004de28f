/*
 * Immutable, serializable pairing of a locale with a text, with value equality over both fields in
 * which null matches null.
 */
package com.torberel.portal.pcd.pl;

import com.torberel.portal.pcd.gl.ILocaleTextPair;

import java.io.Serializable;
import java.util.Locale;

public final class PlLocaleTextPair implements ILocaleTextPair, Serializable
{
	private static final long serialVersionUID = 1L;
	private final Locale locale;
    private final String text;

    public PlLocaleTextPair(Locale aLocale, String aText)
    {
        locale = aLocale;
        text = aText;
    }

	public Locale getLocale()
	{
		return locale;
	}

	public String getText()
	{
		return text;
	}
	
	public String toString()
	{
		// The locale must be non-null here, while the text may be null.
		return "Locale = " + getLocale().toString() + "; Text = " + getText();
	}
	
	/**
	 * Sums the field hashes and counts a null field as zero, so equal pairs hash alike.
	 */
	public int hashCode() {
		int sum = 0;
		if(locale != null)
			sum += locale.hashCode();
		if (text != null)
			sum += text.hashCode();
        return sum;
	}
	
	/**
	 * Null-tolerant comparison in which two nulls are equal and a null never equals a non-null.
	 */
	private static boolean equal(Object obj1, Object obj2)
	{
		if(obj1 != null)
			return obj1.equals(obj2);
		else if(obj2 == null)
			return true;
		return false;
	}
		
	public boolean equals(Object obj) {
		if(obj == null || !(obj instanceof PlLocaleTextPair))
			return false;
		PlLocaleTextPair ltp = (PlLocaleTextPair) obj;
		return equal(locale, ltp.locale) && equal(text, ltp.text);
	}
}
