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
 * 
 * This class implements the <code>ITransportDataInput</code> interface
 * for the basic transport format (EPT). 
 * 
 */
public class EptStream implements ITransportDataInput {
	// The size of the byte buffer for reading from streams.
	private static final int BUF_SIZE = 4096;

    // The zip entries in this file in a mapping zip entry name -> EptEntry.
    protected Hashtable<String, EptEntry> entries = new Hashtable<String, EptEntry>(19);

    // The content of the entries in a mapping zip entry name/URI -> byte array.
    protected Hashtable<String, byte[]> inputStreams = new Hashtable<String, byte[]>(19);
    
    /**
     * Creates a new EptStream for the specified zip input stream.
     *
     * @param zis The input stream to process as basic transport entity
     */
   	public EptStream(ZipInputStream zis) {
		// One buffer is reused for all entries; each entry's bytes are copied out before the next
		// entry is read.
		byte zip_entry_byte_array[] = new byte[BUF_SIZE];
		int rd_len = 0;

		try {
			while (true) { // no more entries is indicated by null
				ZipEntry zipEntry = zis.getNextEntry();

				if (zipEntry == null) {
					//  last zip entry read - stop
					break;
				}

				EptEntry eptEntry = new EptEntry(zipEntry);

				// Entries with the same name overwrite earlier ones, so the last copy in the
				// archive wins.
				this.entries.put(zipEntry.getName(), eptEntry);

				// Read ZIP entry contents into a buffered byte array.
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				BufferedOutputStream destination = new BufferedOutputStream(out, BUF_SIZE);
				// Read returns -1 at the end of the current entry, not the end of the archive.
				while ((rd_len = zis.read(zip_entry_byte_array, 0, BUF_SIZE)) != -1) {
					destination.write(zip_entry_byte_array, 0, rd_len);
				}
				destination.flush();
				out.close();
				this.inputStreams.put(zipEntry.getName(), out.toByteArray());
			}
		} catch (IOException ioEx) {
			// A read error ends construction with an unchecked exception, and the stream is left
			// open.
			throw new UncheckedIOException("EptStream: transport stream could not be read completely", ioEx);
		}
		try {
			zis.close();
		} catch (IOException ioEx) {
		}
	}

	/**
     * Returns the <code>EptEntry</code> for the specified entry name,
     * <code>null</code> if not found.
     *
     * @param name the entry name of the content
     */
    @Override
    public EptEntry getEntry(String name) {
	    return entries.get(name);
    }

	/**
     * Returns all content entries in this resource as a list of
     * <code>TransportDataEntry</code> objects.
     * @exception   IOException if an I/O error has occurred
     */
    public List<EptEntry> getEntryList() throws IOException {
        Collection<EptEntry> asCollection = entries.values();
        return new ArrayList<EptEntry>(asCollection);
    }

    /**
     *
     * Returns the <code>InputStream</code> for reading the content of the specified
     * entry.
     *
     * @param dataEntry the entry
     */
	public InputStream getInputStream(TransportDataEntry dataEntry) {
			// An unknown entry name gives a null array, which the ByteArrayInputStream constructor
			// rejects with an exception.
			return new BufferedInputStream(new ByteArrayInputStream(this.inputStreams.get(dataEntry.getName())));
	}
	
	/**
	 * (non-Javadoc)
	 * @see com.torberel.portal.transport.ITransportDataInput#getObjectDescriptor()
	 * 
	 */
	public IObjectDescriptor getObjectDescriptor()
		throws TransportException {
		IObjectDescriptor objectDescriptor;
		EptObjectDescriptorHandler ocHandler = new EptObjectDescriptorHandler();
	
		// A missing descriptor is an error, but an unreadable one returns null instead.
		EptEntry eptEntry = this.entries.get(IEptFileConstants.OBJECTDESCRIPTOR_ENTRYNAME);
		if (eptEntry == null) {
			throw new TransportException("EptStream.getObjectDescriptor(): Object Descriptor does not exist");
		}
		ZipEntry zipEntry = eptEntry.getZipEntry();
		if (zipEntry == null) {
			throw new TransportException("EptStream.getObjectDescriptor(): Object Descriptor does not exist");
		}
		
		InputStream is = null;
		try {
			is = getInputStream(eptEntry);
			objectDescriptor = ocHandler.read(is);
		} catch (IOException ioEx) {
			objectDescriptor = null;
		} finally {
			if(is !=null) {
				try {
					is.close();
				} catch(IOException ioEx) {
					
				}
			}
		}
		
		return objectDescriptor;
	}
}
