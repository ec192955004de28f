/*
 * Writes a package as a plain directory tree rather than an archive. The first putNextEntry
 * deletes and recreates the destination with an EPT subdirectory, and each entry becomes a file
 * there. Entries are recorded in call order in a PackageDescriptorHandler, which close writes out
 * as the descriptor file. Only one entry stream is open at a time, and after close every
 * putNextEntry throws.
 */
package com.torberel.portal.transport.app;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

public class DiscreteEpaOutput
	implements
	IEpaOutput{

	protected File destination;
	protected File eptDir;
	protected boolean closed = false;
	protected boolean initialized = false;
	
	protected OutputStream currentEntryOs;

	protected PackageDescriptorHandler packageDesc;

	public DiscreteEpaOutput(File aDestination){
		destination = aDestination;
		packageDesc = new PackageDescriptorHandler();
	}
	
	public void setPackageProperties(Properties pProperties){
		packageDesc.setPackageProperties(pProperties);
	}


	public OutputStream putNextEntry(IPackageEntry aEntry)
		throws IOException
	{
		ensureOpen();
		// Runs only on the first entry, so an existing destination is deleted only once output
		// actually starts.
		init();
		
		packageDesc.addEntry(aEntry);
		
		// close any previously opened OS for entries
		if(currentEntryOs != null){
			// Opening a new entry invalidates the stream returned for the previous one, so callers
			// must finish writing each entry before requesting the next.
			try{currentEntryOs.close();} catch(IOException ioEx){}
		}
		
		// The name is trimmed but separators are not converted, so a name with a path refers to a
		// file below EPT.
		File entryFile = new File(eptDir, aEntry.getFileName().trim());
		currentEntryOs = new FileOutputStream(entryFile);
		
		return currentEntryOs;
	}


	public void close()
		throws IOException
	{
		if(!closed){
			if(currentEntryOs != null){
				try{currentEntryOs.close();} catch(IOException ex){}
			}
			
			// write package descriptor
			File packageDescFile = new File(destination, IPackageFileConstants.PACKAGE_DESC_FILENAME);
			
			// mkdir creates just the descriptor's parent directory, which must sit directly inside
			// the already created destination.
			if(!packageDescFile.getParentFile().mkdir()){
				throw new IOException("Failed to create PACKAGE-INF directory for destination " + destination);
			}
			
			OutputStream os = null;
			try{
				os = new FileOutputStream(packageDescFile);
				packageDesc.write(os);
			}finally{
				if(os != null){
					try{os.close();}catch(IOException ex){}
				}
			}
			// Set only after the descriptor is written, so if writing throws, close can be called
			// again.
			closed = true;
		}
	}
	
	protected void ensureOpen()
		throws IOException
	{
		if(closed)
			throw new IOException("EPA Output for destination " + destination + " is already closed.");
	}

	protected void init()
		throws IOException
	{
		if(!initialized){
			if(destination.exists())
				FileUtils.delTree(destination);
			
			if(!destination.mkdirs()){
				throw new IOException("Failed to create destination directory " + destination);
			}

			eptDir = new File(destination, "EPT");
			if(!eptDir.mkdir()){
				throw new IOException("Failed to create EPT directory " + eptDir);
			}
			initialized = true;
		}
	}
	
}
