package com.torberel.portal.transport.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Utility class providing misc file operations for the transport framework
 */
public class FileUtils {
    /**
     * default io chunk size
     */
    public static final int DEFAULT_BUF_SIZE = 4096;
    /**
     * maximum of the io chunk size
     */
    public static final int MAX_BUF_SIZE = 24576;
    
    /**
     * Each character found here is written by encodeForFileName as '%' plus its lowercase hex
     * code, e.g. ':' becomes "%3a" and '?' becomes "%3f".
     */
    public static final String FILENAME_UNALLOWED_CHARS= "*/\\&|:?<>\"';\uFFFD`";
    
    /**
     * can not be instantiated
     */
    private FileUtils() {
    }
    
    /**
     * zips the contents of the given source directory into the given
     * target zip file
     * @param sourceDir the source directory to zip
     * @param destFile the resulting zip file
     * @throws IOException if an io error occurs
     * @throws ZipException if a zip format error occurs
     */
    public static void zipDirectory(File sourceDir, File destFile) throws IOException, ZipException {
        if (!sourceDir.exists()) {
            throw new FileNotFoundException(sourceDir.toString());
        }
        if (!sourceDir.isDirectory()) {
            throw new IOException(sourceDir.toString()+" must be a directory");
        }
        createIntermediateFolders(destFile);
        ZipOutputStream zipOs = null;
        try {
            zipOs = new ZipOutputStream(new FileOutputStream(destFile));
            StringBuffer sb = new StringBuffer(500);
            // false keeps the source directory's own name out of entry names, so entries are
            // relative to sourceDir, e.g. "a/b.txt" rather than "src/a/b.txt".
            addToZip(sb,sourceDir,zipOs,false);            
            zipOs.close();
        } finally {
            try {
                zipOs.close();
            } catch (Exception ex) { 
                // ignore
            }
        }
    }
    
    /**
     * creates all intermediate folders for the given file (eventually
     * uses File.mkdirs())
     * @param aFile the file for which the folder hierarchy has to be created
     * @throws IOException if the hierarchy could not be created
     */
    public static void createIntermediateFolders(File aFile) throws IOException {
        File parentDir = aFile.getAbsoluteFile().getParentFile();
        if (!parentDir.exists()) {
            if (!parentDir.mkdirs()) {
                throw new IOException("FileUtils: failed to create intermediate folders for file "+aFile.getAbsolutePath());
            }
        }
    }

    /**
     * extracts content of the given source zip file into the given
     * destination directory. Existing files will eventually be overwritten
     * @param sourceFile the source zip file
     * @param destDir the destination directory 
     * @throws IOException
     */    
    public static void extractZipFile(File sourceFile, File destDir) throws IOException, ZipException {
        // Called before the directory check, so the parent of destDir is created even when destDir
        // turns out to be a regular file and the method throws.
        createIntermediateFolders(destDir);
        if (destDir.exists() && !destDir.isDirectory()) {
            throw new IOException(destDir.toString()+" must be a directory");
        }
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(sourceFile);
            Enumeration<? extends ZipEntry> zipEnum = zipFile.entries();
            // Computed once outside the loop; every entry's canonical path is compared against
            // this value.
            String destCanonicalPath = destDir.getCanonicalPath();
            while (zipEnum.hasMoreElements()) {
                ZipEntry zipEntry = zipEnum.nextElement();
                // The entry name is trimmed and its '/' separators are converted before resolving,
                // so the canonical check below sees the same path that will be written.
                File targetFile = new File(destDir, zipEntry.getName().trim().replace('/', File.separatorChar));
                // reject entries that would be written outside the destination directory
                String targetCanonicalPath = targetFile.getCanonicalPath();
                // The separator is appended so that a sibling such as "dest2" is not accepted as
                // lying inside "dest"; an entry resolving to the destination directory itself is
                // allowed.
                if (!targetCanonicalPath.equals(destCanonicalPath)
                        && !targetCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
                    throw new IOException("FileUtils: zip entry "+zipEntry.getName()+" is outside of "+destDir.toString());
                }
                // Parents are created for every entry, because an archive may list files before
                // their directory entries or omit directory entries entirely.
                if (!targetFile.getParentFile().exists()) {
                    targetFile.getParentFile().mkdirs();
                }
                if (zipEntry.isDirectory()) {
                    if (!targetFile.exists()) {
                        targetFile.mkdir();
                    }
                } else {
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        is = zipFile.getInputStream(zipEntry);
                        os = new FileOutputStream(targetFile);
                        // The buffer is capped at MAX_BUF_SIZE. A size of -1 (unknown) or 0 gives
                        // a non-positive value, which copyStream replaces with DEFAULT_BUF_SIZE.
                        copyStream(is, os, (int) Math.min(zipEntry.getSize(), (long)MAX_BUF_SIZE));
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ex) {
                                // ignore
                            }
                        }
                        if (os != null) {
                            try {
                                os.close();
                            } catch (IOException ex) {
                                // ignore
                            }
                        }
                    }
                }
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * deletes the given file, or recursively the given directory including its contents
     * @param file a file or directory
     */
    public static void delTree(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (int i=0;i<files.length;i++) {
                    delTree(files[i]);
                }
            }
        }            
        // Runs after the children are deleted, since a directory is deleted only when it is empty.
        // Failures are not reported.
        file.delete();
    }


    /**
     * recursivley adds the content of the given file into the current zip stream
     * @param zipEntryPrefixBuffer contains the current folder name
     * @param file the current file
     * @param zipOs the zip output stream
     * @param appendDirName whether the current folder name has to be appended to the prefix buffer
     * @throws IOException if an io error occurs
     */    
    private static void addToZip(StringBuffer zipEntryPrefixBuffer, File file, ZipOutputStream zipOs, boolean appendDirName) throws IOException {
        // The prefix length is saved so that it can be restored after each file and after each
        // subdirectory, letting one buffer be shared across the whole recursion.
        int lastLen = zipEntryPrefixBuffer.length();
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                if (appendDirName) {
                    zipEntryPrefixBuffer.append(file.getName()).append('/');
                }                
                for (int i=0;i<files.length;i++) {
                    addToZip(zipEntryPrefixBuffer, files[i],zipOs, true);
                }
                // The reset happens only when listFiles() returned a listing, matching the only
                // path on which the directory name is appended.
                zipEntryPrefixBuffer.setLength(lastLen);
            }
        } else {
            zipEntryPrefixBuffer.append(file.getName());
            ZipEntry zipEntry = new ZipEntry(zipEntryPrefixBuffer.toString());
            // The declared size is the file length read at this moment; if the file changes before
            // it is copied, the written data may differ from this size.
            zipEntry.setSize(file.length());
            zipOs.putNextEntry(zipEntry);
            // The prefix is restored right after the entry name is built, before the content is
            // copied, so a copy failure does not leave the file name in the buffer.
            zipEntryPrefixBuffer.setLength(lastLen);
            InputStream is = null;
            try {
                is = new FileInputStream(file);
                copyStream(is, zipOs, (int) Math.min(file.length(), (long)MAX_BUF_SIZE));
            } finally {
                try {
                    is.close();
                } catch (Exception ex) {
                    // ignore
                }
                try {
                    zipOs.closeEntry();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * copies the content of the given input stream into the given output stream using
     * a default chunk size
     * @param aInputStream the source stream
     * @param aOutputStream the target stream
     * @throws IOException if an io error occurs
     */
    public static void copyStream(InputStream aInputStream, OutputStream aOutputStream) throws IOException {
        copyStream(aInputStream, aOutputStream, DEFAULT_BUF_SIZE);
    }
    
    /**
     * copies the content of the given input stream into the given output stream 
     * @param aInputStream the source stream
     * @param aOutputStream the target stream
     * @param aBufferSize the chunk size
     * @throws IOException if an io error occurs
     */
    public static void copyStream(InputStream aInputStream, OutputStream aOutputStream, int aBufferSize) throws IOException {
        byte[] buffer = null;
        // A zero or negative size falls back to DEFAULT_BUF_SIZE, so callers can pass a clamped
        // length such as that of an empty file.
        if (aBufferSize <= 0) {
            buffer = new byte[DEFAULT_BUF_SIZE];
        } else {
            buffer = new byte[aBufferSize];
        }
        int readBytesCount = 0;
        // The loop ends only when read returns -1; a read of 0 bytes writes nothing and the loop
        // continues.
        while ((readBytesCount = aInputStream.read(buffer)) >= 0) {
            aOutputStream.write(buffer, 0, readBytesCount);
        }
    }
    
    /**
     * copies the given source file to the given target file
     * @param aSrcFile the source file
     * @param aTargetFile the target file
     * @throws IOException if an io error occurs
     */
    public static void copy(File aSrcFile, File aTargetFile) throws IOException {
        if (!aSrcFile.exists()) {
            throw new FileNotFoundException("FileUtils.copy(): file "+aSrcFile.getAbsolutePath()+" does not exist.");
        }
        if (!aSrcFile.isFile()) {
            throw new IOException("FileUtils.copy(): cannot copy directory "+aSrcFile.getAbsolutePath());
        }
        createIntermediateFolders(aTargetFile);        
        InputStream is = null;
        OutputStream os = null;
        try {
            is = new FileInputStream(aSrcFile);
            os = new FileOutputStream(aTargetFile);
            copyStream(is, os, (int) Math.min(aSrcFile.length(), (long)MAX_BUF_SIZE));
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }
    
    /**
     * moves the given source file to the given target file. If the source
     * file can not be moved (by renaming) an alternative approach by bitwise copying
     * the content into the target file and eventually deleting the source file is used
     * @param aSrcFile the source file
     * @param aDestination the target file
     * @throws IOException if an io error occurs
     */
    public static void move(File aSrcFile, File aDestination) throws IOException {
        if (!aSrcFile.exists()) {
            throw new FileNotFoundException("FileUtils.move(): file "+aSrcFile.getAbsolutePath()+" does not exist.");
        }
        File targetFile = null;
        // When the destination is an existing directory, the source keeps its name inside it;
        // otherwise the destination is taken as the full target path.
        if (aDestination.exists() && aDestination.isDirectory()) {
            targetFile = new File(aDestination, aSrcFile.getName());
        } else {
            targetFile = aDestination;
        }
        if (targetFile.getCanonicalFile().equals(aSrcFile.getCanonicalFile())) {
            return;
        }
        // An existing target is deleted first because renameTo may fail when the target exists on
        // some platforms. The result of delete is not checked.
        if (targetFile.exists()) {
            targetFile.delete();
        } else {
            createIntermediateFolders(targetFile);
        }
        // Renaming can fail, for example across file systems; the fallback is to copy the file and
        // then delete the source.
        if (!aSrcFile.renameTo(targetFile)) {
            copy(aSrcFile, targetFile);
            aSrcFile.delete();
        }
    }
    
    /**
     * encodes characters not allowed in file names by replacing them with "%hext" 
     * where hext is the hex code of the illegal character
     * @param aStringToEncode the string to encode
     * @return the encoded file name
     */
    public static String encodeForFileName(String aStringToEncode) {
        // Extra capacity is reserved because each encoded character grows to three or more
        // characters.
        StringBuffer sb = new StringBuffer(aStringToEncode.length()+20);
        encodeForFileName(aStringToEncode,sb);
        return sb.toString();
    }
    
    /**
     * encodes characters not allowed in file names by replacing them with "%hext" 
     * where hext is the hex code of the illegal character
     * @param aStringToEncode the string to encode
     * @param aOutputBuffer the buffer for storing the result of the operation
     */
    public static void encodeForFileName(String aStringToEncode, StringBuffer aOutputBuffer) {
        for(int i=0;i<aStringToEncode.length();i++) {
            char currentChar = aStringToEncode.charAt(i);
            if (FILENAME_UNALLOWED_CHARS.indexOf(currentChar) == -1) {
                aOutputBuffer.append(currentChar);
            } else {
                aOutputBuffer.append("%");
                aOutputBuffer.append(Integer.toHexString(currentChar));
            }
        }
    }
    
    /**
     * Standard main method for testing the file operations (copy, move, extract, zip, delete).
     * <code>
     * java FileUtils -c testfile.txt C:/temp/testfile_copy.txt 5
     * </code>
     * @param args cmd line args
     */    
    public static void main(String[] args) {
        if (args.length < 2) {
            printUsage();
            return;
        }
        String mode = args[0];
        String src = args[1];
        String dest = null;
        File srcFile = new File(src);
        File destFile = null;
        if (args.length > 2) {
            dest = args[2];
            destFile = new File(dest);
        }
        int iterations = 1;
        if (args.length > 3) {
            try {
                // A non-numeric count keeps the default of 1.
                iterations = Integer.parseInt(args[3]);
            } catch (NumberFormatException ex) {
                // ignore
            }
        }        
        if ("-c".equals(mode)) {
            if (dest == null) {
                printUsage();
                return;
            }
            long startTs;
            long duration;
            long totalDuration = 0L;
            for (int i=0;i<iterations;i++) {
                messageOut("Copying "+src+" to "+dest);
                try {
                    startTs = System.currentTimeMillis();
                    copy(srcFile, destFile);
                    duration = System.currentTimeMillis() - startTs;
                    totalDuration += duration;
                    messageOut("Duration: "+duration+"ms. Filesize: "+srcFile.length());
                } catch (Exception ex) {
                    messageErr("Copy failed:");
                    ex.printStackTrace();
                }
            }
            // An iteration count of 0 leads to division by zero here.
            messageOut("Average duration: "+(totalDuration / iterations));
        } else if ("-m".equals(mode)) {
            if (dest == null) {
                printUsage();
                return;
            }
            messageOut("Moving "+src+" to "+dest);
            try {
                long fileSize = srcFile.length();
                long startTs = System.currentTimeMillis();
                move(srcFile, destFile);
                long duration = System.currentTimeMillis() - startTs;
                messageOut("Duration: "+duration+"ms. Filesize: "+fileSize);
            } catch (Exception ex) {
                messageErr("Move failed:");
                ex.printStackTrace();
            }
        } else if ("-e".equals(mode)) {
            if (dest == null) {
                printUsage();
                return;
            }
            messageOut("Extracting zipfile "+src+" to "+dest);
            try {
                long startTs = System.currentTimeMillis();
                extractZipFile(srcFile,destFile);
                long duration = System.currentTimeMillis() - startTs;
                messageOut("Duration: "+duration+"ms. Filesize: "+srcFile.length());
            } catch (Exception ex) {
                messageErr("Unzip failed:");
                ex.printStackTrace();
            }            
        } else if ("-z".equals(mode)) {
            if (dest == null) {
                printUsage();
                return;
            }
            messageOut("Zipping "+src+" to "+dest);
            try {
                long startTs = System.currentTimeMillis();
                zipDirectory(srcFile,destFile);
                long duration = System.currentTimeMillis() - startTs;
                messageOut("Duration: "+duration+"ms. Filesize: "+destFile.length());
            } catch (Exception ex) {
                messageErr("Zip failed:");
                ex.printStackTrace();
            }            
        } else if ("-d".equals(mode)) {
            messageOut("Deleting directory "+src);
            try {
                long startTs = System.currentTimeMillis();
                delTree(srcFile);
                long duration = System.currentTimeMillis() - startTs;
                messageOut("Duration: "+duration+"ms.");
            } catch (Exception ex) {
                messageErr("DelTree failed:");
                ex.printStackTrace();
            }
        }
    }
    
    private static void printUsage() {
        messageErr("Usage: -c srcFile destFile | -m srcFile destFile | -e srcZip destDir | -z srcDir destFile | -d delDir");
    }
    
    private static void messageOut(String message) {
        System.out.println(message);
    }
    
    private static void messageErr(String message) {
        System.err.println(message);
    }
}
