package com.torberel.portal.transport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * This class permits on-line processing of transport data received as a zip stream.<br>
 * The data of all entries is read from the stream and kept in RAM.</p>
 * <p>The class implements <CODE>ITransportDataInput</CODE>, so it provides methods to get the
 * data for each entry as an <CODE>InputStream</CODE>, as well as a method to get the object descriptor.</p>
  *  
 */

public class EptStream implements ITransportDataInput{

	private static final int BUF_SIZE = 4096;

	/**
	 * Both tables are keyed by zip entry name. A duplicate name in the stream overwrites the
	 * earlier entry and its data.
	 */
	protected Hashtable<String, EptEntry> entries = new Hashtable<>(19);
	protected Hashtable<String, byte[]> inputStreams = new Hashtable<>(19);

	public EptStream(ZipInputStream zis) {

		ZipEntry entry;
		byte[] input_buffer = new byte[BUF_SIZE];
		int len = 0;

		try {
			// Every entry is read completely into memory, including TRANSPORT-INF metadata, which
			// getObjectDescriptor later looks up here.
			while ((entry = zis.getNextEntry()) != null) {
				EptEntry myEntry = new EptEntry(entry);
				entries.put(entry.getName(), myEntry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream destination = new BufferedOutputStream(out, BUF_SIZE);
				// read() returns -1 at the end of the current entry, not at the end of the whole
				// stream.
				while ((len = zis.read(input_buffer, 0, BUF_SIZE)) != -1) {
					destination.write(input_buffer, 0, len);
				}
				destination.flush();
				out.close();
				inputStreams.put(entry.getName(), out.toByteArray());
			}

		} catch (IOException ie) {
			// An IOException ends construction with an unchecked exception, and the stream is left
			// open.
			throw new UncheckedIOException("EptStream: transport stream could not be read completely", ie);
		}
		try {
			zis.close();
		} catch (IOException ie) {
			;
		}
	}

	/**
	 * get the data entry with the given name.
	 *
	 * @param entryName the name of the data entry to get
	 * @return the named data entry or null if no such entry exists
	 */
	public EptEntry getEntry(String entryName) {
		return entries.get(entryName);
	}

	/**
	 * get a list of the data entries in this stream.
	 *
	 * @return the list of TransportDataEntry objects in this transport stream
	 * @throws IOException if an IO error occurs
	 */
	public List<EptEntry> getEntryList() throws IOException {
		Collection<EptEntry> asCollection = entries.values();
		// The list is a copy in Hashtable order, not in stream order, and it includes the metadata
		// entries.
		return new ArrayList<>(asCollection);
	}

	/**
	 * get an InputStream for reading the contents of the given data entry.
	 *
	 * @param dataEntry the entry to get an InputStream for
	 * @return an InputStream for reading the content of the given entry
	 */
	public InputStream getInputStream(TransportDataEntry dataEntry) {
		// An unknown entry name gives null data, and ByteArrayInputStream then throws
		// NullPointerException.
		return new BufferedInputStream(new ByteArrayInputStream(inputStreams.get(dataEntry.getName())));

	}

	/**
	 * get the object descriptor of this transport stream
	 *
	 * @return the object descriptor of this transport stream or null if it cannot be read
	 * @throws TransportException if no object descriptor exists
	 */
	public IObjectDescriptor getObjectDescriptor() throws TransportException {

		EptObjectDescriptorHandler ocHandler = new EptObjectDescriptorHandler();

		EptEntry entry = entries.get("TRANSPORT-INF/ObjectDescriptor.properties");
		if (entry == null || entry.getZipEntry() == null) {
			throw new TransportException("EptStream.getObjectDescriptor(): Object Descriptor does not exist");
		}

		InputStream is;
		try {
			is = getInputStream(entry);
			return ocHandler.read(is);

		} catch (IOException ie) {
			// A read failure gives null, whereas a missing descriptor entry throws an exception.
			return null;
		}
	}
}
