package com.torberel.portal.transport.app;

import com.torberel.portal.transport.EptStream;
import com.torberel.portal.transport.ITransport;
import com.torberel.portal.transport.ITransportDataInput;
import com.torberel.portal.transport.TransportException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/** implements the strategy for import of packages in the zip file format */
public class FileImportStrategy implements IImportStrategy {
    
	/** dir for expanding the zip file */
    private File filesDirFile;

	/** flag if the temporary directory should be deleted after the import */
    private boolean cleanTemporaryDirectory;

	/** the id of the import run, used to create sep. subdir for unzip */
    private String runId;
    
    private IImportObject importObject;

    private String importSource;
        
    private Hashtable<String, Object> options;

    private ITransport transport;
    
    private boolean isOverwriteMode;

	private File packageFile;

	private String packageFileName;
	
	private StringBuilder prefixBuilder;
	
	private String filesDir;
	
	private int prefixBuilderLen;

	private String tempDir;
    
    /** 
     * @param packageFileName the file name (possibly a path) on the system hosting the import
     */
    public FileImportStrategy(String packageFileName, 
                              String runId,
                              String tempDir,
                              boolean cleanDirectory,
                              ITransport transport,
                              Hashtable<String, Object> options,
                              boolean isOverwriteMode) {
        // The run id names the subdirectory under the temp dir, so two runs with distinct ids
        // unpack into separate trees.
        this.runId = runId;       
        this.isOverwriteMode=isOverwriteMode;
        // Starts empty so getUnitImportSource() returns "" rather than null before the first unit
        // is imported.
        importSource="";
        this.packageFileName=packageFileName;
		// The File is built eagerly but not checked; a missing package only surfaces in
		// prepareImportProcess() or getTransportDataInput().
		this.packageFile=new File(packageFileName);
        this.cleanTemporaryDirectory = cleanDirectory;
        this.tempDir=tempDir;
        this.transport=transport;
        this.options=options;
    }
    
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#performUnitImport()
     */    
	public void performUnitImport() throws TransportException {
		// Only the last path segment of the entry name is kept; both '/' and '\\' are stripped so
		// "a/b\\c.xml" becomes "c.xml" whichever separator the package was written with.
		String fileName=importObject.getFileName();	
		int idx = fileName.lastIndexOf('/');
		if (idx >= 0) {
			fileName=fileName.substring(idx+1);
		}
		idx = fileName.lastIndexOf('\\');
		if (idx >= 0) {
			fileName=fileName.substring(idx+1);
		}
		// Relies on prepareImportProcess() having created prefixBuilder and on finishUnit() having
		// cut it back to the bare prefix; without that reset the names of successive units would
		// pile up, e.g. ".../EPT/a.xmlb.xml".
		prefixBuilder.append(fileName);
		// The full path is kept so getUnitImportSource() can report the file of the unit just
		// imported.
		importSource = prefixBuilder.toString();
        transport.importObject(importSource,options,isOverwriteMode);
	}	

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#finishUnit()
     */    
	public void finishUnit() {
		// Truncates back to "<filesDir>/EPT/" so the next unit's file name is appended to a clean
		// prefix.
		prefixBuilder.setLength(prefixBuilderLen);
	}
	
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#getImportObject()
     */    
	public IImportObject getImportObject() {
		return importObject;
	}

    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#getUnitImportSource()
     */    
	public String getUnitImportSource() {
		return importSource;
	}
	
	public String getImportSource() {
		// Reports the package file name as passed in, not the extraction directory.
		return packageFileName;
	}
		
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#setImportObject(com.torberel.portal.transport.app.IImportObject)
     */    
	public void setImportObject(IImportObject object) {
		this.importObject=object;
	}
	
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#prepareImportProcess()
     */    
	public void prepareImportProcess() throws IOException, ZipException {
			
		// extract the package file to the file system
		File tempDirFile = getTempDirFile(tempDir);
		// create a seperate subdir in the temp dir
		tempDirFile = new File(tempDirFile, runId);
		// File.mkdir() reports failure by returning false, which is ignored here, so this catch
		// only handles thrown exceptions; an already existing run directory is reused as is.
		try {
			tempDirFile.mkdir();
		}
		catch (Exception ex) {
			throw new TransportApplicationException(getClass().getName()+".prepareImportProcess(): failed to create temporary dir "+tempDirFile.toString(), ex);
		}
			
		// The absolute path is used so the unit paths built later do not depend on the working
		// directory.
		filesDir = tempDirFile.getAbsolutePath();
		filesDirFile = new File(filesDir);
		// Extraction has to finish before any unit import, because performUnitImport() only reads
		// the unpacked files.
		FileUtils.extractZipFile(packageFile, filesDirFile);
		// The prefix is "<filesDir>/EPT/" with the platform separator; its length is remembered so
		// finishUnit() can cut each appended file name off again.
		prefixBuilder = new StringBuilder(300);
		prefixBuilder.append(filesDir);
		prefixBuilder.append(File.separator);
		prefixBuilder.append("EPT");
		prefixBuilder.append(File.separator);
		prefixBuilderLen=prefixBuilder.length();
	}
	
    /* (non-Javadoc)
     * @see com.torberel.portal.transport.app.IImportStrategy#postImportProcess()
     */    
	public void postImportProcess() {
		// Only the run subdirectory is deleted, not the configured temp dir itself; filesDirFile
		// is null if prepareImportProcess() never reached it.
		if (cleanTemporaryDirectory) {
            if(ImportRunner.logger.isDebug()){
                ImportRunner.logger.debug("Cleanup for import run " + runId + ": deleting temporary files...");
            }
			FileUtils.delTree(filesDirFile);
		}
		
	}

	/**
	 * No separator is put between the class name and "getTempDirFile()", so messages read e.g.
	 * "...FileImportStrategygetTempDirFile(): ...".
	 */
	private static final String ERROR_LOCATION = FileImportStrategy.class.getName() + "getTempDirFile()"; 
	
	/** checks the directory 'dirName' for existence and writeability 
	 * if the directory does not exist, it is created, there is no subdir creation
	 * @param dirName the name of the directory
	 * @return the File object fpr 'dirName'
	 * @throws TransportApplicationException if the directory can not be verified according to the rules above
	 */
	protected static File getTempDirFile(String dirName) throws TransportApplicationException {
		if (dirName == null) {
			throw new TransportApplicationException(ERROR_LOCATION + ": missing configuration parameter "
			+ "Pcd.TransportApplication.TempDir");
		}
		
		File tempDirFile = new File(dirName);
		// mkdirs() also creates any missing parent directories.
		if (!tempDirFile.exists()) {
			try {
				tempDirFile.mkdirs();
			}
			catch (Exception ex) {
				throw new TransportApplicationException(ERROR_LOCATION+": failed to create temporary directory "+dirName, ex);
			}
		}
		else if (!tempDirFile.isDirectory()) {
			throw new TransportApplicationException(ERROR_LOCATION+": temporary dir "+dirName+" must be a directory.");
		}
		// Checked in both branches, so a freshly created directory is verified the same way as an
		// existing one.
		if (!tempDirFile.canWrite()) {
			throw new TransportApplicationException(ERROR_LOCATION+": cannot write to temporary dir "+dirName);
		}
		return tempDirFile;
	}


	public boolean getIsOverwriteMode() {
		return this.isOverwriteMode;
	}

	public ITransport getTransport() {
		return this.transport;
	}

	public String toString() {
		if (this.packageFile != null) {
			return "Import Of: " + this.packageFile.getName();
		
		}
		return "File name not found";
	}

	public ITransportDataInput getTransportDataInput() throws TransportApplicationException {
		try {
			// Reads the package zip directly, independent of the extracted copy; the caller owns
			// the returned stream and must close it.
			return new EptStream(new ZipInputStream(new FileInputStream(packageFile)));
		}
		catch (FileNotFoundException ex) {
			throw new TransportApplicationException("failed to get transport data stream", ex);
		}
	}
}
