package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.IPcdAttribute;
import com.torberel.portal.pcd.gl.internal.ITextResource;
import com.torberel.portal.pcd.gl.xfs.XfsObject;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.ITransportDataOutput;
import com.torberel.portal.transport.TransportDataEntry;
import com.torberel.portal.transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Container for text data of a business unit. Holds the resource bundles with
 * textes for all locales.
 */
public final class PcdTransportTextData {
	
	/**
	 * One text attribute value for one locale; identity, ordering and hash all rest on the key
	 * alone, so two resources with equal keys count as equal whatever their locale or text.
	 */
	public static class TextResource implements ITextResource, Comparable<TextResource>
	{
	    public final static String DEFAULT_X_TEXTTYPE = "XTXT";
	    public final static String DEFAULT_Y_TEXTTYPE = "XTXT";
	    public final static int MAX_XTEXT_LEN = 180;
	  
		private Locale locale;
		private String key;
		private String text;
		private String name;
		private String type;
		private boolean translationRelevant;


		public TextResource(Locale aLocale, String aKey, String aText) {
			locale = aLocale;
			key = aKey;
			text = aText;
		}

		public TextResource(Locale aLocale, String aKey, String aName, 
                            String aType, String aValue, 
				            boolean pTranslationRelevant) {
			// The plain constructor leaves name and type null and translationRelevant false.
			this(aLocale, aKey, aValue);
		    name = aName;
		    type = aType;
		    translationRelevant = pTranslationRelevant;
		}

		public Locale getLocale() {
			return locale;
		}

		public String getTextType()
		{
		    // The stored type is not returned as is; TextInfo derives the effective type from the
		    // type and the text.
		    return TextInfo.getValidTextType(type, text);
		}
		
		public String getText() {
			return text;
		}

		public String getKey() {
			return key;
		}


	    /**
         * Return the string representation of this resource.
         * Exactly: [<B>type</B>] <B>key</B>(<B>name</B>, [<B>skip translation</B>])=<B>text</B> 
         */
	    public String toString() {
			StringBuffer sb = new StringBuffer(100);
			sb.append("[").append(type).append("] ");
			sb.append(key).append("(").append(name).append( 
                      (translationRelevant ? "" : ", skip translation")
                    ).append(")=").append(text);
			return sb.toString();
		}

	    /**
         * Get name of this resource.
         */
		public String getName()
		{
		    return name;
		}
		
		
		public boolean isTranslationRelevant()
		{
		    return translationRelevant;
		}
		
		/**
		 * Compare two text resources based on key.
		 * @param aTextResource an other text resource 
		 * @return can be positive, 0 or negative
		 */
		public int compareTo(TextResource aTextResource) {
			// Throws NullPointerException if either key is null.
			return key.compareTo(aTextResource.key);
		}

        public boolean equals(Object obj)
        {
            // Casts without a type check, so comparing with an object of another class throws
            // ClassCastException instead of returning false.
            return equals((TextResource) obj);
        }
	    
		/**
		 * Test for equality.
		 * @param aTextResource an other text resource 
		 * @return true when both resource have the same key
		 */
		public boolean equals(TextResource aTextResource) {
			return key.equals(aTextResource.key);
		}
		
		public int hashCode()
		{
		    return key.hashCode();
		}


	    /**
	     * Test if this text resource is empty, i.e. has no text.
         */
	    public boolean isEmpty()
	    {
	        // Null and zero-length text both count as empty.
	        return (text == null) || (text.length() == 0);
	    }
	}
	
	public static String TEXT_PROPERTIES_PREFIX = "Texts";
	public static String TEXT_PROPERTIES_POSTFIX = ".properties";
	public static String TEXT_PROPERTIES_QUALIFIER = "TextProperties";
	public static String NAME_LOCALE_SEPARATOR = "_";

	public static String TEXT_INFO = ".info";
	public static String TEXT_INFO_QUALIFIER = "TextInfo"; 

	/**
	 * Locale for texts with no language; its toString() is empty, so it maps to the file name
	 * without a locale suffix.
	 */
	public static final Locale EMPTY_LOCALE = new Locale("", "");
	public static final String PROPERTY_FILE_HEADER = "Created by PCD GL Export.";

	/**
	 * Locale to (resource key to resource); a later put with the same locale and key replaces the
	 * earlier resource.
	 */
	private Hashtable<Locale, Hashtable<String, TextResource>> localeKeyResourceTable = new Hashtable<Locale, Hashtable<String, TextResource>>();
	private IBasicUnit unit;
    private TransactionHandle transactionHandle;
    private String objectInfo;
    /**
     * Sticky flag: once set by putText it is never cleared, and only putText sets it.
     */
    private boolean containsTranslationRelevantTexts = false;

	/**
	 * Standard constructor.
	 */
	public PcdTransportTextData(TransactionHandle aTransactionHandle, IBasicUnit aUnit) throws NamingException
	{
        transactionHandle = aTransactionHandle;
        unit = aUnit;
        objectInfo = aUnit.getPcdNameInNamespace(aTransactionHandle).toString(); 
	}
	
    /**
     * Standard constructor. Used when context is not known.
     */
    public PcdTransportTextData(String aObjectInfo)
    {
        objectInfo = aObjectInfo;
    }

    /**
	 * Add a text to this.
	 * @param aLocale locale of the text
	 * @param aTextResourceKey resource key of the text
	 * @param aText text value
	 * @param aTextResourceName name of the text attribute without its locale qualifier
	 * @param aTextType type of the text (as of ITextInfo)
     * @param aDeltaLinkModifType the delta link modification type, or <code>0</code> if not a link
	 */
	public void putText(Locale aLocale, String aTextResourceKey, String aTextResourceName, String aText, String aTextType, int aDeltaLinkModifType) {
		Hashtable<String, TextResource> keyResourceTable = localeKeyResourceTable.get(aLocale);
		if (keyResourceTable == null) {
			keyResourceTable = new Hashtable<String, TextResource>();
			localeKeyResourceTable.put(aLocale, keyResourceTable);
		}
		// A delta link modification type of 0 marks the text as translation relevant; 1 and 2 mark
		// it as skip translation.
		TextResource textResource = new TextResource(aLocale, aTextResourceKey, aTextResourceName, aTextType, aText, (aDeltaLinkModifType == 0));
        // Only non-empty, translation relevant texts raise the flag; the OR keeps an earlier true.
        setContainsTranslationRelevantTexts(containsTranslationRelevantTexts() || (textResource.isTranslationRelevant() && !textResource.isEmpty()));
		keyResourceTable.put(aTextResourceKey, textResource);
	}

	/**
	 * Put a complete set of texts collected from a Properties object into
	 * internal data structures.
	 * @param properties the props
	 * @param locale the associated locale
	 */
	private void putTextProperties(Properties properties, Locale locale) {
		Hashtable<String, TextResource> keyTextResourceTable = localeKeyResourceTable.get(locale);
		if (keyTextResourceTable == null) {
			keyTextResourceTable = new Hashtable<String, TextResource>();
			localeKeyResourceTable.put(locale, keyTextResourceTable);
		}
		Enumeration propEnum = properties.keys();
		String nextKey, text;
		while(propEnum.hasMoreElements()) {
			nextKey = (String) propEnum.nextElement();
			text = properties.getProperty(nextKey);
			// Texts read back from properties files carry no name or type and are not translation
			// relevant, so they never raise the translation flag.
			keyTextResourceTable.put(nextKey, new TextResource(locale, nextKey, text));
		}
	}

	/**
	 * Put a complete resource bundle into internal data structures.
	 * @param rb the resource bundle
	 */
	public void putTextResourceBundle(ResourceBundle rb) {
		Locale locale = rb.getLocale();
		Hashtable<String, TextResource> keyTextResourceTable = localeKeyResourceTable.get(locale);
		if (keyTextResourceTable == null) {
			keyTextResourceTable = new Hashtable<String, TextResource>();
			localeKeyResourceTable.put(locale, keyTextResourceTable);
		}
		String nextKey; 
		Object text;
		TextResource tr;
		Enumeration keyEnum = rb.getKeys();
		while(keyEnum.hasMoreElements()) {
			nextKey = (String) keyEnum.nextElement();
			// getString throws MissingResourceException or ClassCastException if the value is
			// missing or not a String.
			text = rb.getString(nextKey);
			tr = new TextResource(locale, nextKey, (String) text);
			if (PcdGlTransportManager.getTrace().levelIsActive(4, PcdGlTransportManager.getTraceLocation())) {
				 PcdGlTransportManager.getTrace().message(4,
						PcdGlTransportManager.getTraceLocation(),
						"Adding text from resource bundle " + rb + " to text data container " + this + ": " + tr);
			}
			keyTextResourceTable.put(nextKey, tr);
		}
	}

	/**
	 * Get the locales that exist in the text data container.
	 */
	public Enumeration<Locale> getLocalesEnumeration() {
		return localeKeyResourceTable.keys();
	}
	
	/**
	 * Get all texts for the business unit into a data output.
	 * Create a properties file for each locale.
	 * 
	 * @param aDataOutput output to store texts in
	 * @throws IOException when anythinggoes wrong during storing
	 */
	public void writeTextData(ITransportDataOutput aDataOutput) throws IOException {
	    // With no texts at all, neither properties files nor the info entry are written.
	    if (!localeKeyResourceTable.isEmpty())
	    {
			TransportDataEntry textEntry;
			Enumeration<Locale> localeEnum;
			Enumeration<TextResource> textResourceEnum;
			TextResource textResource;
			StringBuffer sb = new StringBuffer(100);
			OutputStream os = null;
			
			// for all locales, store properties file into output
			Properties textProperties = new Properties();
			localeEnum = localeKeyResourceTable.keys();
			Locale nextLocale;
			while (localeEnum.hasMoreElements()) {
				nextLocale = localeEnum.nextElement();
				textResourceEnum = getTextResources(nextLocale);
				while(textResourceEnum.hasMoreElements()) {
					textResource = textResourceEnum.nextElement();
					textProperties.setProperty(textResource.getKey(), textResource.getText());
				}
	       		sb.append(TEXT_PROPERTIES_PREFIX);
				// File name example: Locale("de","CH") gives "Texts_de_CH.properties",
				// EMPTY_LOCALE gives "Texts.properties".
				if (!nextLocale.toString().equals(""))
					sb.append(NAME_LOCALE_SEPARATOR).append(nextLocale.toString()).append(TEXT_PROPERTIES_POSTFIX);
				else
					sb.append(TEXT_PROPERTIES_POSTFIX);	
				textEntry = new TransportDataEntry(sb.toString(), TEXT_PROPERTIES_QUALIFIER);
				// Reset the buffer so the next locale starts a fresh name.
				sb.setLength(0);
				
				// Errors from close are swallowed so they do not hide a failure from store.
				try {
					os = aDataOutput.putNextEntry(textEntry);
					textProperties.store(os, PROPERTY_FILE_HEADER);
				}
				finally {
					textProperties.clear();
					if (os != null)
						try {
							os.close();
						}
						catch(IOException ioEx) {}
				}
			}
			// also put the text info into output
			textEntry = new TransportDataEntry(TEXT_PROPERTIES_PREFIX + TEXT_INFO, TEXT_INFO_QUALIFIER);
			try {
				os = aDataOutput.putNextEntry(textEntry);
				// Uses the transaction handle and unit from the first constructor; with the
				// string-only constructor both are null.
				TextInfo textInfo = new TextInfo(transactionHandle, unit);
				textInfo.writeXml(os, this);
			} catch (NamingException e) {
				// NamingException is wrapped as a TransportException to fit the IOException
				// contract of this method.
				throw new TransportException("Failed to create info file entry.", e);
			} finally {
				if (os != null)
					try {
						os.close();
					}
					catch(IOException ioEx) {}
			}
		}
	}


	/**
	 * Read the text data stored in a data input object for the business unit.
	 * 
	 * @param aDataInput input to read texts from
	 * @throws IOException when anything goes wrong during reading
	 */
	public void readDataInput(ITransportDataInput aDataInput) throws IOException
	{
	    TransportDataEntry entry = null;
	    String entryName = null;
	    List entryList = aDataInput.getEntryList();
	    InputStream is = null;
	    Properties textProperties = null;
	    for (Iterator it = entryList.iterator(); it.hasNext();)
		{
	       	entry = (TransportDataEntry) it.next(); 
	       	entryName = entry.getName();
	       	// Only entries named "Texts*.properties" are read; the locale comes from the name, not
	       	// from the content.
	       	if (entryName.startsWith(TEXT_PROPERTIES_PREFIX)
	       		&& entryName.endsWith(TEXT_PROPERTIES_POSTFIX))
	       	{
	       		textProperties = new Properties();
        		// is is not reset per entry, so if getInputStream throws, the finally block may
        		// close the stream of the previous entry again.
        		try {
	       			is = aDataInput.getInputStream(entry);
					textProperties.load(is);
					putTextProperties(textProperties, createLocale(entryName));
					
	       		}
        		finally {
	       			if (is != null)
	       				try {
	       					is.close();
	       				}
	       				catch(IOException ioEx) {}
	       		}
	       	}
		}
	}
	
	/**
	 * Reverses the file naming of writeTextData, e.g. "Texts_de_CH.properties" gives
	 * Locale("de","CH"), "Texts_en.properties" gives Locale("en",""), "Texts.properties" gives
	 * EMPTY_LOCALE. Tokens after the country are ignored, and a null name throws
	 * NullPointerException.
	 */
	protected Locale createLocale(String aFilename)
	{
		String filename = aFilename;
		if ((filename != null) && (filename.endsWith(TEXT_PROPERTIES_POSTFIX)))
			filename = filename.substring(0, filename.length() - TEXT_PROPERTIES_POSTFIX.length());
		StringTokenizer parts = new StringTokenizer(filename, "_");
		if (parts.countTokens() > 1)
		{
			// Skip the "Texts" prefix.
			parts.nextToken();
			String language = parts.nextToken();
			String country = "";
			if (parts.hasMoreTokens())
				country = parts.nextToken();
			return new Locale(language, country);
		}
		else
			return EMPTY_LOCALE;
	}
		
	/**
	 * Gets an enumeration of all text resources for a given locale.
	 * @param locale the locale
	 */
	public NamingEnumeration<TextResource> getTextResources(Locale locale) {
		// The enumeration reads the live table; adding texts for this locale while iterating has
		// undefined Hashtable key enumeration results.
		final Hashtable<String, TextResource> resourceTable = localeKeyResourceTable.get(locale);
		final Enumeration<String> resourceKeyEnum = (resourceTable != null)
					? resourceTable.keys()
					: (new Vector<String>()).elements();
			return new NamingEnumeration<TextResource>() {
				public boolean hasMore() throws NamingException {
					return hasMoreElements();
				}
		
				public TextResource nextElement() {
					if (resourceTable == null)
						return null;
					Object nextKey = resourceKeyEnum.nextElement();
					return resourceTable.get(nextKey);
				}
		
				public boolean hasMoreElements() {
					return resourceKeyEnum.hasMoreElements();
				}

				public TextResource next() throws NamingException {
					return nextElement();
				}

				public void close() { /* nothing to do */}
				
			};
	}
	
	/**
	 * Gets an enumeration of all text resources for a given text resource key.
	 * @param aTextResourceKey the text resource key
	 */
	public NamingEnumeration<TextResource> getTextResources(String aTextResourceKey) {
		// Snapshot: collects at most one resource per locale holding this key, so later puts are
		// not seen.
		Vector<TextResource> textResources = new Vector<TextResource>();
		Hashtable<String, TextResource> keyResourceTable = null;
		TextResource textResource = null; 
		for (Iterator<Hashtable<String, TextResource>> it = localeKeyResourceTable.values().iterator(); it.hasNext();) {
			keyResourceTable = it.next();
			textResource = keyResourceTable.get(aTextResourceKey);
			if (textResource != null)
				textResources.add(textResource);
		}
		final Enumeration<TextResource> textResEnum = textResources.elements();
		return new NamingEnumeration<TextResource>() {
				public boolean hasMore() throws NamingException {
					return hasMoreElements();
				}
		
				public TextResource nextElement() {
					return textResEnum.nextElement();
				}
		
				public boolean hasMoreElements() {
					return textResEnum.hasMoreElements();
				}
		
				public TextResource next() throws NamingException {
					return nextElement();
				}

				public void close() { /* nothing to do */}

			};
	}

	/**
	 * Generate resource key for a given XFS object and one of its attributes.
	 * @param aUnitName name of the collection unit
	 * @param aXfsObject the object
	 * @param aAttribute the attribute
     * @param deltaLinkType the link type (delta link modif) or <code>0</code>
	 */
	public static String generateTextResourceKey(String aUnitName, XfsObject aXfsObject, IPcdAttribute aAttribute, int deltaLinkType) {
		return generateTextResourceKey(generateTextResourceName(aUnitName, aXfsObject, aAttribute, deltaLinkType));
	}

	/**
	 * Generate resource key for a given resource name.
	 * @param aTextResourceName the resource name
	 */
	public static String generateTextResourceKey(String aTextResourceName) {
		return PlFactory.getInstance().convertNameToShortName(aTextResourceName, false);
	}
	
	/**
	 * Generate resource name for a given XFS object and one of its attributes.
	 * @param aUnitName name of the collection unit
	 * @param aXfsObject the object
	 * @param aAttribute the attribute
	 * @param deltaLinkType the delta link modification type, or <code>0</code> if not a link
	 */
	public static String generateTextResourceName(String aUnitName, XfsObject aXfsObject, IPcdAttribute aAttribute, int deltaLinkType) {
		// The object name must start with the unit name; the unit prefix is cut off so the name is
		// relative to the unit.
		String objName = aXfsObject.getName().toString();
		if (!objName.startsWith(aUnitName))
			throw new IllegalArgumentException("Object is not in the subtree of root object");
		StringBuffer sb = new StringBuffer(200);
		String unitInternalName = objName.substring(aUnitName.length());
		sb.append(unitInternalName);
		// delta link objects get the modification namespace appended
		if (aXfsObject.getXfsType() == 3)
			sb.append("/").append("com.sap.portal.pcd.gl.xfs.dl.Modif");
		sb.append("//").append(aAttribute.getID());
		switch(deltaLinkType) {
			case 0:
				break;
			case 1:
				sb.append("-com.sap.portal.pcd.gl.xfs.modif.add");
				break;
			case 2:
				sb.append("-com.sap.portal.pcd.gl.xfs.modif.remove");
				break;
			default:
				throw new IllegalArgumentException("Unknown delta link type: " + deltaLinkType);
		}
		return sb.toString();
	}

	public String toString()
	{
	    return super.toString() + ":" + objectInfo;
	}

    public boolean containsTranslationRelevantTexts()
    {
        return containsTranslationRelevantTexts;
    }

    private void setContainsTranslationRelevantTexts(boolean b)
    {
        containsTranslationRelevantTexts = b;
    }

}
