package com.torberel.portal.transport.app;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * An EpaOutputStream allows to write an Application Pack in a streaming way.
 * Each call to {@link #putNextEntry(IPackageEntry)} causes the previous entry to be closed.
 *
 */
public class EpaOutputStream
	extends OutputStream
	implements
	IEpaOutput{
	
	private ZipOutputStream zipOs;
	private PackageDescriptorHandler packageDesc;
	private boolean isClosed;
	private boolean isFinished;

	/**
	 * Constructs an EpaOutputStream for the specified OutputStream.
	 * The stream includes a default manifest with the EPA manifest attributes as required for
	 * Application Packs.
	 * @param aOutputStream OutputStream
	 * @throws IOException if an I/O error occurs
	 */
	public EpaOutputStream(OutputStream aOutputStream) throws IOException{
		this(aOutputStream, null);
	}


	/**
	 * Constructs an EpaOutputStream with the specified OutputStream and manifest.
	 * A null manifest means that a default EPA manifest is written; a manifest which is
	 * not an EpaManifest is copied and extended by the EPA manifest attributes.
	 * @param aOutputStream OutputStream
	 * @param aManifest Manifest
	 * @throws IOException if an I/O error occurs
	 */
	public EpaOutputStream(OutputStream aOutputStream, Manifest aManifest)
		throws IOException
	{
		Manifest epaManifest = null;
		if(aManifest == null){
			epaManifest = new EpaManifest();
		}else if(aManifest instanceof EpaManifest){
			epaManifest = aManifest;
		}else{
			epaManifest = new EpaManifest(aManifest);
		}
		
		// JarOutputStream writes the manifest as the first entry, before any EPT entry.
		zipOs = new JarOutputStream(aOutputStream, epaManifest);
		packageDesc = new PackageDescriptorHandler();
	}
	

	/**
	 * Sets properties.
	 * @param pProperties Properties
	 */
	public void setPackageProperties(Properties pProperties){
		packageDesc.setPackageProperties(pProperties);
	}



	/**
	 * Writes a byte to the current package entry.
	 * @param b int
	 * @throws IOException if the stream is closed or finished, or an I/O error occurs
	 */
	public void write(int b) throws IOException{
		ensureWritePossible();
		zipOs.write(b);
	}
	
	
	/**
	 * Writes bytes to the current package entry.
	 * @param b byte[]
	 * @param off int
	 * @param len int
	 * @throws IOException if the stream is closed or finished, or an I/O error occurs
	 */
	public void write(byte[] b, int off, int len) throws IOException{
		ensureWritePossible();
		zipOs.write(b, off, len);
	}
	
	
	/**
	 * Closes the current EPA entry and opens the next entry. Data written to this
	 * stream after having called this method will go to the next EPA entry.
	 * @param aEntry IPackageEntry must not be null
	 * @return OutputStream OutputStream for the next (newly opened) EPA entry
	 * @throws IOException if an I/O error occurs
	 * @throws NullPointerException if aEntry is null
	 */
	public OutputStream putNextEntry(IPackageEntry aEntry)
		throws IOException
	{
		// The entry is added to the descriptor before the zip entry is opened; a failing zip entry
		// still leaves it listed.
		packageDesc.addEntry(aEntry);
		// Trimmed and with platform separators mapped to '/', since zip entry names always use
		// '/'.
		String zipEntryName = aEntry.getFileName().trim().replace(File.separatorChar, '/');
		ZipEntry zipEntry = new ZipEntry("EPT/" + zipEntryName);
		// The zip stream closes the previous entry itself; a duplicate name throws a ZipException
		// here.
		zipOs.putNextEntry(zipEntry);
		// Returns this stream, so writes through the result go through the closed and finished
		// checks.
		return this;
	}


	public void finish()
		throws IOException
	{
		if(isFinished) return;
		
		// write package descriptor entry
		ZipEntry packageDescEntry = new ZipEntry("PACKAGE-INF/package.xml");
		zipOs.putNextEntry(packageDescEntry);
		packageDesc.write(zipOs);
		zipOs.closeEntry();

		zipOs.finish();
		isFinished = true;
	}
	
		
	/**
	 * Finishes the Application Pack if necessary and closes the underlying stream.
	 * @throws IOException if an I/O error occurs
	 */
	public void close()
		throws IOException
	{
		if(isClosed) return;
		
		// Finishing writes the descriptor, so close is what makes a pack readable by EpaFile.
		if(!isFinished)
			finish();
		
		zipOs.close();
		isClosed = true;
	}
	
	private void ensureWritePossible()
		throws IOException
	{
		if(isClosed)
			throw new IOException("Stream closed.");
		
		if(isFinished)
			throw new IOException("Stream finished.");
	}

}
