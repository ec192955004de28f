package com.torberel.portal.pcd.pl;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

public final class PlLocaleCache{
	/**
	 * Locale with empty language and country; convertLocaleToString turns it into "".
	 */
	public static final Locale EMPTY_LOCALE = new Locale("","");
	private static final char LOCALE_SEPARATOR = '_';  
	
	/** Map between the special pl locale strings and the locale objects.  
	 *   
	 */
	private ConcurrentHashMap<String, Locale> stringToLocale = new ConcurrentHashMap<String, Locale>();

	public PlLocaleCache(){}

	/** Gets the locale from the corresponding special PlLocaleString.
	 *   
	 * @param localeStr, String
	 * @return Locale
	 */
	
	public Locale getLocaleFromPlLocaleString(String localeStr){
		Locale locale;
		// get and put are separate calls, so two threads may both convert the same string; both
		// results are equal, and the last one stays in the map.
		Object mapEntry = stringToLocale.get(localeStr);
		if ( mapEntry != null ) {
			locale = (Locale) mapEntry;
		}
		else {
			// A string with more than one '_' throws here, and nothing is cached for it.
			locale = convertStringToLocale(localeStr);
			stringToLocale.put(localeStr, locale);
		}
		
		return locale;
	}

	public void clear()
	{
		stringToLocale.clear();
	}
	
	/**  Concatenates the locale string from the individual entities of a locale. 
	 *   If no country is given then the country is represented as "", but not as "null"es.
	 *   Locale variants are not supported. 
	 *   The individual strings are seperated by an '_'. 
	 *   Examples: "en", "en_US". 
	 * 
	 * @param locale
	 * @return String
	 */
	public String convertLocaleToString(Locale locale)
	{
		StringBuffer strBuf = new StringBuffer(); 
		String language =  locale.getLanguage();
		if ( language == null )
		{
			language = "";
		}
		
		String country = locale.getCountry();
		if ( country == null )
		{
			country = "";	
		}
		
		String variant = locale.getVariant();
		if ( variant == null )
		{
			variant = "";	
		}
		
		strBuf.append(language);
		
		// The separator is written only when a country exists, e.g. "en" or "en_US". A locale with
		// a variant throws after the country is appended.
		if ( (country.length() != 0) || (variant.length() != 0) )
		{
			strBuf.append(LOCALE_SEPARATOR);
			
			strBuf.append(country);
	
			if ( variant.length() != 0 )
			{
				throw new PlRuntimeException("Locale variants are not supported, locale=" + locale);
			}
		}
		
		return strBuf.toString();
	}
	
	/**  Makes a locale from the language and the country given in a string,
	 *   separated by an '_'. Locale variants are not supported. 
	 * 
	 * @param aLocaleString
	 * @return Locale
	 */
	private Locale convertStringToLocale(String aLocaleString)
	{
		String language = "";
		String country = "";

		// Text before the first '_' is the language; "en_US" gives language "en" and country "US".
		int languageEndPos = aLocaleString.indexOf(LOCALE_SEPARATOR);
		if ( languageEndPos == -1 )
		{
			// A string without '_' is taken whole as the language.
			return new Locale(aLocaleString);
		}

		language = aLocaleString.substring(0, languageEndPos);

		int countryEndPos = aLocaleString.indexOf(LOCALE_SEPARATOR, languageEndPos + 1);
		if ( countryEndPos == -1 )
		{
			country = aLocaleString.substring(languageEndPos + 1);
			return new Locale(language, country);
		}
		else
		{
			throw new PlRuntimeException("Locale variants are not supported, locale=" + aLocaleString);
		}

	}
	
	
}
