/*
 * FilePart copies a part's entire input stream into a byte array when it is constructed, and later
 * serves those bytes back as an in-memory stream. The file name and content type are stored
 * alongside and can be replaced afterwards. Any failure while copying is traced and rethrown as a
 * PortalRuntimeException, so no partly built instance is returned.
 */
package com.torberel.portal.prt.util.http;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * This Class extends a standard Part representing a File.
 *
 */
public class FilePart extends Part {
    
    private static final Location location = 
                           Location.getLocation( MultiPartParser.class.getPackage());

    private byte[] mm_buf;
    /**
     * Built once over mm_buf, so getInputStream hands out this same stream each time, and bytes
     * read by one caller are not seen by the next.
     */
    private ByteArrayInputStream mm_baos;
    protected String m_fileName;
    protected String m_contentType;

    public FilePart(String name, String filename, String contentType, InputStream is) {
        super(name);
        m_fileName = filename;
        m_contentType = contentType;
        ByteArrayOutputStream baos = null;
        try {
            baos = new ByteArrayOutputStream();        
            byte[] buf = new byte[8192];
            int read;
            // Copies in chunks of up to 8192 bytes until end of stream. For example, 20000 bytes
            // arrive as reads of 8192, 8192 and 3616.
            while( (read=(is.read(buf))) != -1 ) {
                baos.write(buf, 0, read);     
            }
            baos.flush();
 	        mm_buf = baos.toByteArray();
    	    mm_baos = new ByteArrayInputStream(mm_buf);            
        } catch (Exception ex) {
            location.traceThrowableT(Severity.ERROR,
                                     "Failed to generate FilePart for part name {0}, file name {1}, and content type {2}.",
                                     new Object[] {name, filename, contentType}, ex);
            // Wrapping the exception lets the constructor declare no checked exceptions.
            throw new PortalRuntimeException(ex);
        } finally {
            try {
                if (baos != null)
                    baos.close();
            } catch (java.io.IOException e) {
                location.traceThrowableT(Severity.ERROR, 
                                         "Failed to close the ByteArrayOutputStream", e);                
            }
        }
    }

    public String getFileName() {
        return m_fileName;
    }

    public void setFileName(String fileName) {
        m_fileName = fileName;
    }

    public String getContentType() {
        return m_contentType;
    }

    public void setContentType(String contentType) {
        m_contentType = contentType;
    }

    public InputStream getInputStream() {
        return mm_baos;
    }

}
