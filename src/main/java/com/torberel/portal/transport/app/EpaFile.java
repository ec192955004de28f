package com.torberel.portal.transport.app;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Represents an existing Application Pack file.<br>
 * This class is the main access point for reading Application Packs.
 */
public class EpaFile {
	private ZipFile zipFile;
	private File file;
	private PackageDescriptorHandler packageDesc;
	private boolean isClosed;

	/**
	 * Constructs an EpaFile instance.
	 * @param aEpaFile file to read
	 * @throws IOException if the file could not be opened
	 */
	public EpaFile(File aEpaFile) throws IOException {
		file = aEpaFile;
		// The zip is opened at once, so a missing or corrupt file fails here rather than on first
		// read.
		zipFile = new ZipFile(aEpaFile);
		isClosed = false;
	}

	/**
	 * Returns a List of {@link IPackageEntry} which contains the entries of the Application Pack.
	 * @return List
	 * @throws IOException if this EPA instance is closed or an I/O error
	 */
	public List<IPackageEntry> getEntries() throws IOException {
		ensureOpen();
		// The descriptor is parsed lazily, only once, and cached for later calls.
		if (packageDesc == null) {
			readPackageDescriptor();
		}
		return packageDesc.getEntries();
	}

	/**
	 * Gets the Application Pack properties.
	 * @return Properties
	 * @throws IOException if this EPA instance is closed or an I/O error occurs
	 */
	public Properties getProperties() throws IOException {
		ensureOpen();
		if (packageDesc == null) {
			readPackageDescriptor();
		}
		return packageDesc.getPackageProperties();
	}

	/**
	 * Gets an InputStream which allows to read the content of the file specified by the IPackageEntry
	 * argument. File names without a path are looked up in the EPT directory.
	 * @param aPackageEntry IPackageEntry
	 * @return InputStream, or null if the entry does not exist
	 * @throws IOException if this EPA instance is closed or if the file could not be read
	 */
	public InputStream getInputStream(IPackageEntry aPackageEntry) throws IOException{
		ensureOpen();
		
		ZipEntry zipEntry = null;
		String entryFileName = aPackageEntry.getFileName();
		// A name without '/' is an entry in EPT; a name with '/' is taken as a full path inside
		// the archive, e.g. "EPT/a.par" or "PACKAGE-INF/package.xml".
		if(entryFileName.indexOf('/') < 0){
			zipEntry = new ZipEntry("EPT/" + entryFileName);	
		}else{
			zipEntry = new ZipEntry(entryFileName);
		}
		// ZipFile returns null for a name not in the archive, which is passed on to the caller.
		return zipFile.getInputStream(zipEntry);
	}
	
	/**
	 * Gets the package descriptor contained in the Application Pack.
	 * @return PackageDescriptorHandler
	 */
	public PackageDescriptorHandler getPackageDescriptor() throws IOException{
		// Unlike the other accessors this one does not check for closed, so after close it fails
		// only if the descriptor must still be read from the closed zip.
		if(packageDesc == null){
			readPackageDescriptor();
		}
		return packageDesc;
	}
	
	/**
	 * Closes this Application Pack. 
	 * All resources allocated by this class are released.
	 * Closing an already closed instance causes an IOException.
	 * @throws IOException if already closed or an I/O error occurs
	 */
	public void close() throws IOException{
		// A second close throws rather than being ignored.
		ensureOpen();
		zipFile.close();
		isClosed = true;
	}
	
	/**
	 * Gets the file name of the Application Pack.
	 * @return String
	 */
	public String getName(){
		return file.getName();
	}
	
	/**
	 * Gets the absolute file path of the Application Pack.
	 * @return String 
	 */
	public String getAbsolutePath(){
		return file.getAbsolutePath();
	}
	
	/**
	 * Ensures that the file is not closed, throws EpaException otherwise.
	 * @throws EpaException if this instance is already closed
	 */
	private void ensureOpen() throws IOException {
		if (isClosed) {
			throw new EpaException("EPA file " + getAbsolutePath() + " is already closed.");
		}
	}

	/**
	 * Reads the package descriptor from the Application Pack.
	 * @throws IOException if the package descriptor could not be read
	 */
	private void readPackageDescriptor() throws IOException{
		InputStream is = null;

		// look for PACKAGE-INF/package.xml
		ZipEntry zipEntry = zipFile.getEntry("PACKAGE-INF/package.xml");
		if (zipEntry == null) {
			throw new EpaException("File " + getAbsolutePath()
				+ " does not contain a package descriptor entry (" + "PACKAGE-INF/package.xml" + ")");
		}

		try {
			is = zipFile.getInputStream(zipEntry);
			PackageDescriptorHandler newPackageDescriptor = new PackageDescriptorHandler();
			newPackageDescriptor.read(is);
			// Assigned only after a full read, so a parse failure leaves the cache empty and the
			// next call tries again.
			packageDesc = newPackageDescriptor;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException ioEx) {
				}
			}
		}
	}
}
