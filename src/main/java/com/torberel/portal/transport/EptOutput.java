package com.torberel.portal.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stream for writing a basictransport archive file.  
 * 
 *
 */
public class EptOutput implements ITransportDataOutput, IEptFileConstants {
	private ZipOutputStream zipOs;
	private boolean isClosed = false;
	private boolean isFinished = false;
	private IObjectDescriptor objectDescriptor;
	private EptObjectDescriptorHandler odHandler;
	private EptCatalogHandler catalogHandler;
	
	/**
	 * Constructs a new JAR output stream to write the Basic Transport package to the 
	 * specified output stream.
	 * @param   aOutputStream the actual output stream
	 * @param   aObjectDescriptor the object descriptor of the package
	 * @exception IOException if an I/O error has occurred
	 */
	public EptOutput(OutputStream aOutputStream, IObjectDescriptor aObjectDescriptor) throws IOException {
		Manifest eptManifest = null;
		
		//  Create an EptManifest for the JarOutputStream.
		Manifest ocManifest = aObjectDescriptor.getManifest();
		// The manifest must be ready before the JarOutputStream is built, because that stream
		// writes it as the first entry.
		if (ocManifest == null) {
			eptManifest = new EptManifest();
		} else {
			// An EptManifest is used as is and keeps its creation data; any other manifest is
			// copied and stamped with new attributes.
			if (ocManifest instanceof EptManifest) {
				eptManifest = ocManifest; 
			} else {
				eptManifest = new EptManifest(ocManifest);
			}
		}

		// Create the JarOutputStream to write the zipped file
		this.zipOs = new JarOutputStream(aOutputStream, eptManifest);
		
		this.objectDescriptor = aObjectDescriptor;
		this.catalogHandler = new EptCatalogHandler();
		this.odHandler = new EptObjectDescriptorHandler(this.objectDescriptor);
	}
	
	private EptOutput() {
	}
	
	/**
	 * Adds the entry to the catalog and returns an output stream
	 * for writing the content data of the entry.
	 *
	 * @param   aDataEntry the TransportDataEntry to be written to the stream
	 * @return  an output stream for writing the content data for the specified entry
	 * @exception IOException if an I/O error has occurred or the stream is closed or finished
	 */
	public OutputStream putNextEntry(TransportDataEntry aDataEntry) throws IOException {
		// Entries may only be added before finish(); the catalog must list each one before it is
		// written at the end.
		ensureOpen();

		catalogHandler.addEntry(aDataEntry);
		
		EptEntryOutputStream entryOs = new EptEntryOutputStream(this.zipOs, aDataEntry);
						                                
		return entryOs;
	}
    
    /**
     * Finishes writing the contents of the EPT output stream without closing
     * the underlying stream. Use this method when applying multiple filters
     * in succession to the same output stream.
     * @exception ZipException if a ZIP format error has occurred
     * @exception IOException if an I/O exception has occurred
     */
    public void finish() throws IOException {
    	
    	// Calling it again is a no-op, so close() may call it after an explicit finish.
    	if (this.isFinished) {
            return;
        }
    	
    	// Writes Object Descriptor file.
    	ZipEntry zipEntry;
    	// The descriptor and catalog go last, after all data entries, so the catalog covers every
    	// entry added.
    	zipEntry = new ZipEntry(IEptFileConstants.OBJECTDESCRIPTOR_ENTRYNAME);
		this.zipOs.putNextEntry(zipEntry);
		this.odHandler.write(this.zipOs);
		this.zipOs.closeEntry();
    	
		// Writes Catalog file.
		zipEntry = new ZipEntry(IEptFileConstants.CATALOG_ENTRYNAME);
    	this.zipOs.putNextEntry(zipEntry);
    	this.catalogHandler.writeCatalog(this.zipOs);
		this.zipOs.closeEntry();
		
        // Finishing writes the zip directory but leaves the caller's stream open.
        this.zipOs.finish();
        this.isFinished = true;
    }
    
    /**
     * Closes the EPT output stream as well as the stream being filtered.
     * @exception ZipException if a ZIP format error has occurred
     * @exception IOException if an I/O error has occurred
     */
    public void close() throws IOException {
    	if (this.isClosed) {
            return;
        }
        // Close finishes first so the archive is complete before the underlying stream is closed.
        if (!this.isFinished) {
        	finish();
        }
        zipOs.close();
        
        this.isClosed = true;
    }
    
    private void ensureOpen() throws IOException {
        if (isClosed) {
            throw new IOException("Stream closed.");
        }
        if (isFinished) {
            throw new IOException("Stream finished.");
        }
    }
}
