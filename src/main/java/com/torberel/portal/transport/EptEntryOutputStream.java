/*
 * Exposes one entry of a shared ZipOutputStream as a stream of its own. The constructor opens an
 * entry named after the data entry, and writes pass straight through to the ZIP stream. close ends
 * only that entry and leaves the ZIP stream open for the next one.
 */
package com.torberel.portal.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EptEntryOutputStream
extends OutputStream
{
	private ZipOutputStream zipOs;
	private boolean isClosed;
		
	/**
	 * Creates an empty EptEntryOutputStream object.
	 */
	private EptEntryOutputStream()
	{
		//do nothing
	}
	
	/**
	 * Creates an EptEntryOutputStream object.
	 */
	public EptEntryOutputStream(ZipOutputStream aZipOutputStream, TransportDataEntry aDataEntry)
	throws IOException
	{
		super();
		zipOs = aZipOutputStream;
		zipOs.putNextEntry(createZipEntry(aDataEntry));
		isClosed = false;
	}
	
	/*-----------------------------------------*
	 * inherited methods
	 *-----------------------------------------*/
	/*
	 * @see java.io.OutputStream#write(int)
	 */
	public void write(int b) throws IOException
	{
		ensureOpen();
		zipOs.write(b);
	}
	
	/*
	 * @see java.io.OutputStream#close()
	 */
	public void close() throws IOException
	{
		// A second close does not call closeEntry again. After close, any write throws IOException
		// from ensureOpen.
		if (! isClosed)
		{
			isClosed = true;
			zipOs.closeEntry();
		}
	}

	/*
	 * @see java.io.OutputStream#write(byte[], int, int)
	 */
	public void write(byte[] b, int off, int len) throws IOException
	{
		ensureOpen();
		zipOs.write(b, off, len);
	}

	/*------------------------------------------*
	 * helpers
	 *------------------------------------------*/
	private void ensureOpen() throws IOException
	{
		if (isClosed)
		{
			throw new IOException("Stream already closed.");
		}
	}

	private ZipEntry createZipEntry(TransportDataEntry aDataEntry) throws IOException
	{
		ZipEntry zipEntry = null;

		try
		{
			zipEntry = new ZipEntry(aDataEntry.getName());
		}
		catch (Exception ex)
		{
			// A failure while building the ZipEntry, such as a null name or one too long for the
			// ZIP format, is rethrown as TransportFileException with the original as its cause.
			throw new TransportFileException("Failed to create ZIP entry for " +
					"data entry " + aDataEntry.getName(), ex);
		}
		return zipEntry;
	}
}
