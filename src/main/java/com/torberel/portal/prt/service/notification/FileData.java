package com.torberel.portal.prt.service.notification;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.runtime.PortalRuntime;
import com.torberel.portal.prt.service.logger.SAPLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Container for file data.
 * 
 */
public class FileData extends StreamData
{
	/**
	 * Logger for the directory-creation and missing-path warnings. Zip and copy failures are
	 * traced to SAPLogger.LOC_NOTIFICATION instead.
	 */
	private ILogger mm_logger;
	
	/**
	 * Path that was zipped, or the path set through setFilePath. It is null when the data was
	 * built from a stream, unless it is set afterwards.
	 */
	private String mm_filePath;
	/**
	 * Holds the zipped bytes produced by the path constructor. It stays null for stream-built
	 * data.
	 */
	private ByteArrayOutputStream mm_bout;

	/**
	 * Creates a file data with the file/directory path. All files under the directory will be
	 * zipped automatically.
	 * 
	 * @param filePath
	 */
	public FileData(String filePath)
	{
		// Looked up first so that zipDir and createDir can log while the constructor is still
		// running.
		mm_logger = PortalRuntime.getLogger("notification_logger");
		
		// Marks the data as FILE, so TopicDataContainer serialises it as an inline zip part named
		// after getFilePath().
		mm_type = TopicDataContainer.FILE;
		mm_filePath = filePath;
		mm_bout = new ByteArrayOutputStream();
		ZipOutputStream zout = new ZipOutputStream(mm_bout);
		// All zipping happens right here in the constructor, so the data reflects the files on
		// disk at construction time. A missing path only logs a warning and yields an empty zip.
		zipDir(mm_filePath, zout);
		// The stream is built from a snapshot of the zipped bytes. Zip entries written to mm_bout
		// after this point would not reach the stream.
		mm_inputStream = new ByteArrayInputStream(mm_bout.toByteArray());
		mm_value = mm_bout.toString();
	}
	
	/**
	 * Creates a file data with the zip input stream.
	 * 
	 * @param inputStream
	 */
	public FileData(InputStream inputStream)
	{
		// The stream is expected to hold zip data, because copyToDir reads it back through
		// ZipInputStream.
		super(inputStream);
		mm_logger = PortalRuntime.getLogger("notification_logger");
		mm_type = TopicDataContainer.FILE;
	}
	
	/**
	 * Copy and extracts all directories and files under the zipped file.
	 * 
	 * @param path the destination path.
	 */
	public void copyToDir(String path)
	{
		// Reads the inherited stream, so the entries can only be extracted once unless that stream
		// can be re-read.
		ZipInputStream zipis = new ZipInputStream(getInputStream());
		StringBuffer dir = new StringBuffer(128);
		// The trailing separator is added so that entry names can be appended directly, as in path
		// + "/" + "a/b.txt".
		dir.append(path + File.separator);
		ZipEntry entry = null;
		
		try
		{
			// Entries are processed in archive order. A directory entry that comes after its files
			// would recreate that directory.
			while((entry = zipis.getNextEntry()) != null)
			{
				extractZipEntry(zipis, entry, dir.toString());
				zipis.closeEntry();
			}
		}
		catch(Exception e)
		{
			// Any failure stops extraction at the current entry and is only traced. Entries
			// already written stay on disk, and nothing is reported to the caller.
			SAPLogger.LOC_NOTIFICATION.traceThrowableT(SAPLogger.SEV_WARNING, "failed to copy " + mm_filePath + " to " + path, e);
		}
	}
	
	/**
	 * Returns the zipped file path, INotificationService will use this path to zip files and
	 * directories.
	 * 
	 * @return
	 */
	public String getFilePath()
	{
		return mm_filePath;
	}
	
	/**
	 * Sets the zipped file path, INotificationService will use this path to zip files and
	 * directories.
	 * 
	 * @param filePath
	 */
	public void setFilePath(String filePath)
	{
		mm_filePath = filePath;
	}
	
	/**
	 * Extracts the zip file under the destination directory.
	 * 
	 * @param zis
	 * @param target
	 * @param targetDir the destination directory
	 * @throws ZipException
	 * @throws IOException
	 */
	private void extractZipEntry(ZipInputStream zis, ZipEntry target, String targetDir) throws ZipException, IOException
	{
		try
		{
			// The entry name is appended to the target directory as given, so names containing
			// ".." or absolute forms are caught only by the check below.
			File file = new File(targetDir + target.getName());
			
			// Rejects entries that would resolve outside targetDir after canonicalisation. For
			// example, "../x" under "/tmp/d/" fails the check.
			if(!isInsideDir(new File(targetDir), file))
				throw new ZipException("Entry outside of destination directory : " + target.getName());
			
			if(target.isDirectory())
			{
				if(!file.exists())
					createDir(file);
				else
				{
					if(!file.delete())
					{
					}
					createDir(file);
				}
			}
			else
			{
				// Parents are created on demand because file entries may arrive without a
				// preceding directory entry.
				if(!file.getParentFile().exists())
					createDir(file.getParentFile());
				
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
				int BUFSIZ = 2048;
				byte[] inbuf = new byte[BUFSIZ];
				int n;
				
				// Copies only the current entry. ZipInputStream returns -1 at the end of each
				// entry, not at the end of the archive.
				while((n = zis.read(inbuf, 0, BUFSIZ)) != -1)
					bos.write(inbuf, 0, n);
				
				bos.flush();
				bos.close();
			}
		}
		catch(ZipException e)
		{
			throw e;
		}
		catch(IOException e)
		{
			throw e;
		}
	}
	
	/**
	 * Checks whether the file lies within the given directory.
	 * 
	 * @param dir the directory
	 * @param file the file
	 * @return true if the file is the directory or lies below it
	 * @throws IOException
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException
	{
		// Canonical paths resolve ".." and symbolic links before comparing, so lexical tricks do
		// not pass the prefix test.
		String base = dir.getCanonicalPath();
		if(!base.endsWith(File.separator))
			base += File.separator;
		String path = file.getCanonicalPath();
		// A separator is appended to both paths, so "/a/bc" is not treated as lying inside "/a/b",
		// while "/a/b" itself counts as inside.
		if(!path.endsWith(File.separator))
			path += File.separator;
		return path.startsWith(base);
	}
	
	/**
	 * Makes directory.
	 * 
	 * @param dir
	 */
	private void createDir(File dir)
	{
		// mkdirs also returns false when the directory already exists. In that case only a warning
		// is logged.
		if(!dir.mkdirs())
		{
			if(mm_logger.isActive())
				mm_logger.warning("[FileData] Cannot create directory : " + dir.getName());
		}
	}
	
	/**
	 * Zips the file, or all files under the directory and its sub directories, to a ZipOutputStream.
	 * 
	 * @param realPath the file or directory path.
	 * @param zos the ZipOutputStream.
	 */
	private void zipDir(String realPath, ZipOutputStream zos)
	{
		File dirObj = new File(realPath);
		
		// A path that does not exist produces no entries at all, only a warning.
		if(dirObj.exists())
		{
			if(dirObj.isDirectory())
			{
				// listFiles returns null if the directory cannot be read.
				File[] fileList = dirObj.listFiles();
				if(fileList == null)
					fileList = new File[0];
				
				for(int i=0; i<fileList.length; i++)
				{
					// Subdirectories are recursed into; zipFile names each entry by its path below
					// the zipped directory, so copyToDir rebuilds the same folders.
					if(fileList[i].isDirectory())
						zipDir(realPath + File.separator + fileList[i].getName(), zos);
					else if(fileList[i].isFile())
						zipFile(realPath + File.separator + fileList[i].getName(), zos);
				}
			}
			else
				zipFile(realPath, zos);
		}
		else
		{
			if(mm_logger.isActive())
				mm_logger.warning("[FileData] File or directory does not exist : " + dirObj.getAbsolutePath());
		}
	}

	/**
	 * Zips a single file to a ZipOutputStream, using its path below the zipped directory (or, for a
	 * zipped file, its file name) as entry name.
	 * 
	 * @param realPath the file path.
	 * @param zos the ZipOutputStream.
	 */
	private void zipFile(String realPath, ZipOutputStream zos)
	{
		try
		{
			File file = new File(realPath);
			FileInputStream fis = new FileInputStream(file);
			BufferedInputStream bis = new BufferedInputStream(fis);
			CRC32 crc32 = new CRC32();
			// The entry name is the part below the zipped path, with '/' between folders. For
			// example, "/x/y/z.txt" becomes "y/z.txt" when "/x" is zipped and "z.txt" when the
			// file itself is zipped.
			int nameStart = realPath.equals(mm_filePath) ? realPath.lastIndexOf(File.separator) : mm_filePath.length();
			ZipEntry fileEntry = new ZipEntry(realPath.substring(nameStart + 1).replace(File.separatorChar, '/'));
			fileEntry.setSize(file.length());
			fileEntry.setTime(file.lastModified());
			fileEntry.setCrc(crc32.getValue());
			zos.putNextEntry(fileEntry);
			byte[] data = new byte[1024];
			int byteCount;

			while((byteCount = bis.read(data, 0, 1024)) > -1)
			{
				crc32.update(data, 0, byteCount);
				zos.write(data, 0, byteCount);
			}

			fileEntry.setCrc(crc32.getValue());
			bis.close();
			fis.close();
			zos.closeEntry();
		}
		catch(IOException e)
		{
			// A file that fails to zip is skipped after tracing, and the remaining files are still
			// processed.
			SAPLogger.LOC_NOTIFICATION.traceThrowableT(SAPLogger.SEV_WARNING, "failed to zip " + realPath, e);
		}
	}
}
