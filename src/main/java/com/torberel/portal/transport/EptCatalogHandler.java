/*
 * Records data entries and their qualifiers and converts them to and from a UTF-8 text catalog.
 * Each entry takes one line: the name, then EPT_DELIM and the qualifier if a qualifier exists.
 * addEntry fills an ordered list, which writeCatalog emits, and a name-to-qualifier map, which
 * getQualifier and getEntryNames query. readCatalog fills only the map, so reading a catalog and
 * then writing it outputs only the entries added through addEntry.
 */
package com.torberel.portal.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class EptCatalogHandler
{
	protected static final int INITIAL_LIST_CAPACITY = 20;
	private static final int STRINGBUFFER_SIZE = 100;
	
	public static final String EPT_DELIM = "|_EPT_|"; 
	public static final String EPT_CATALOG_ENCODING = "UTF-8";
	protected static final char NEWLINE = '\n';
	
	private List dataEntries = null;
	
	/**
	 * Keyed by entry name, so a repeated name from addEntry or readCatalog replaces the earlier
	 * qualifier. getEntryNames follows HashMap order, not insertion order.
	 */
	private Map nameQualifierMap = null;
	
	public EptCatalogHandler()
	{
		super();
		dataEntries = new ArrayList(INITIAL_LIST_CAPACITY);
		nameQualifierMap = new HashMap();
	}

	/**
	 * Adds a {@link TransportDataEntry} object to the catalog.
	 */
	public void addEntry(TransportDataEntry aDataEntry)
	{
		dataEntries.add(aDataEntry);
		nameQualifierMap.put(aDataEntry.getName(), aDataEntry.getQualifier());
	}

	/**
	 * Gets an iterator that contains all data entry names.
	 */
	public Iterator getEntryNames()
	{
		return nameQualifierMap.keySet().iterator();
	}
	
	/**
	 * Gets the qualifier to a data entry by name.
	 */	
	public String getQualifier(String aEntryName)
	{
		return (String)nameQualifierMap.get(aEntryName);
	}
	
	/**
	 * Writes the added {@link TransportDataEntry} objects
	 * to the catalog file.
	 */
	public void writeCatalog(OutputStream aOutputStream)
			throws IOException, UnsupportedEncodingException
	{		
		OutputStreamWriter osWriter = new OutputStreamWriter(aOutputStream, EPT_CATALOG_ENCODING);
		StringBuffer sb = new StringBuffer(STRINGBUFFER_SIZE);
		char[] charBuffer = new char[STRINGBUFFER_SIZE];

		String name = null;
		String qualifier = null;
		TransportDataEntry entry = null;
		
		for (Iterator it=dataEntries.iterator(); it.hasNext();)
		{
			entry = (TransportDataEntry)it.next();
			name = entry.getName();
			qualifier = entry.getQualifier();
			sb.append(name);
			if (qualifier != null)
			{
				sb.append(EPT_DELIM).append(qualifier);
			}
			
			sb.append(NEWLINE);
			// The char array grows to fit any longer line, so lines over 100 characters are still
			// written whole.
			if (sb.length() > charBuffer.length)
			{
				charBuffer = new char[sb.length()];
			}

			sb.getChars(0, sb.length(), charBuffer, 0);
			osWriter.write(charBuffer, 0, sb.length());
			sb.setLength(0);
		}
		
		sb = null;
		charBuffer = null;
	
		// The writer is flushed but not closed, so the caller still owns aOutputStream and must
		// close it.
		osWriter.flush();
	}

	/**
	 * Reads a catalog file with a buffered reader.
	 */
	public void readCatalog(InputStream anInputStream) throws IOException
	{
		InputStreamReader isReader = new InputStreamReader(anInputStream, EPT_CATALOG_ENCODING);
		LineNumberReader lineNumberReader = new LineNumberReader(isReader);
		
		String currentLine = null;
		int beginIdx = 0;
		int endIdx = 0;
		String entryName = null;
		String qualifier = null;

		while ((currentLine = lineNumberReader.readLine()) != null)
		{
			endIdx = currentLine.indexOf(EPT_DELIM);
			// indexOf returns -1 when the delimiter is absent and 0 when the line starts with it.
			// Both cases take the whole line, delimiter included, as the name, with a null
			// qualifier.
			if (endIdx <= 0)
			{
				entryName = currentLine;
			}
			else
			{
				entryName = currentLine.substring(0, endIdx);
				beginIdx = endIdx + EPT_DELIM.length();
				// "a.txt|_EPT_|" yields name "a.txt" and a null qualifier, while "a.txt|_EPT_|q"
				// yields qualifier "q".
				if (beginIdx < currentLine.length())
				{
					qualifier = currentLine.substring(beginIdx);
				}
			}
		
			nameQualifierMap.put(entryName, qualifier);
			// The reset stops a line without a qualifier from inheriting the previous line's
			// qualifier.
			qualifier = null;
		}
	}
}
