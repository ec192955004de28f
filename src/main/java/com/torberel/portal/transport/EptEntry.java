/*
 * Pairs a ZIP entry with a data entry of the same name, so the size and the raw entry come from
 * the ZIP metadata.
 */
package com.torberel.portal.transport;

import java.util.zip.ZipEntry;

public class EptEntry extends TransportDataEntry
{
	private ZipEntry zipEntry;
	
	public EptEntry(ZipEntry aZipEntry)
	{
		super(aZipEntry.getName());
		zipEntry = aZipEntry;
	}

	public EptEntry(ZipEntry aZipEntry, String aQualifier)
	{
		this(aZipEntry);
		setQualifier(aQualifier);
	}

	public ZipEntry getZipEntry()
	{
		return zipEntry;
	}

	/**
	 * ZipEntry.getSize returns -1 when the uncompressed size is unknown.
	 */
	public long getSize()
	{
		return zipEntry.getSize();
	}
}
