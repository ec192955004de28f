package com.torberel.portal.prt.util.http;

import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.util.RecyclableStringBuffer;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class MultiPartParser {
    /** Tracing location used for all traces in this class. **/
    private static final Location location = Location.getLocation(
            MultiPartParser.class.getPackage().getName());

    private static final String SEMI_COMMA_STRING;
    private static final String COMMA_SPACE_STRING;

    static {
        SEMI_COMMA_STRING = ";";
        COMMA_SPACE_STRING = ": ";
    }
    private class PartInputStream extends InputStream {
        private BufferedInputStream mm_in = null;
        private int mm_bufferLimit = 0;
        private int mm_chunkSize = 0;
        private int mm_maxBoundarySpace = 0;
        private byte[] mm_boundary;
        private boolean mm_end = false;

        public PartInputStream(
                BufferedInputStream in,
                byte[] boundary,
                int limit) {
            mm_in = in;
            mm_boundary = boundary;
            mm_bufferLimit = limit;
            mm_maxBoundarySpace = boundary.length + 2 + 4;
            mm_chunkSize = limit - mm_maxBoundarySpace + 1;
            renew();
        }

        public void renew() {
            mm_end = false;
        }

        public int read(byte[] buf, int off, int len) throws IOException {
            if (mm_end) {
                return -1;
            }
            int act = off;
            while (!mm_end && len > 0) {
                int cur = (len > mm_chunkSize) ? mm_chunkSize : len;
                mm_in.mark(cur + mm_maxBoundarySpace - 1 );
                int ret = mm_in.read(buf, act, cur);
                if (ret == -1) {
                    mm_end = true;

                } else {
                    int c,cnt = act; // cnt is used as index to check for boundaries on buf[]
                    for (int i=0;i<ret;i++) {
                        if ((c = buf[cnt++]) == '\r') {
                            mm_in.reset();
                            mm_in.skip(i+1); // skip to the position after the char
                            if (MultiPartParser.this.checkForBoundary(mm_in,mm_boundary,1) >= 0) {
                                mm_in.reset();
                                mm_in.skip(i); // skip to the position before the char
                                ret = i;
                                mm_end = true;
                            }
                        }
                    }
                    if (!mm_end) {
                        mm_in.reset();
                        mm_in.skip(ret);
                    }
                    act += ret;
                    len -= ret;
                }
            }
            return act - off;
        }

        public int read()
                throws IOException {
            if (mm_end) {
                return -1;
            }
            mm_in.mark(mm_bufferLimit);
            int c = mm_in.read();
            if (c == -1) {
                mm_end = true;
            } else if (c == '\r') {
                if (MultiPartParser.this.checkForBoundary(mm_in, mm_boundary, 1) >= 0) {
                    mm_in.reset();
                    mm_end = true;
                    c = -1;
                } else {
                    mm_in.reset();
                    mm_in.skip(1);
                }
            }
            return c;
        }
    }
    private BufferedInputStream mm_in = null;

    private PartInputStream mm_partIn = null;

    private byte[] mm_boundary = null;

    private boolean mm_end = false;

    private boolean mm_init = true;

    private Hashtable mm_header = new Hashtable();

    private final int MAXCHUNKSIZE = 4096; // max chunksize for buffered inputstream
    private Hashtable mm_parameterParts = null;

    private Hashtable mm_fileParts = null;

    private boolean mm_partParsed = false;
    /* Class specific data */
    /* recyclable String buffer */
    private RecyclableStringBuffer  mm_buffer = new RecyclableStringBuffer();
    private static final String QUOT_CHARACTER_STRING = "\"";
    private static final char QUOT_CHARACTER = '\"';
    private static final String EQUALS_CHARACTER_STRING = "=\"";
    private static final char SPACE_STRING = ' ';

    private static final String EMPTY_STRING = "";
    private static final int CHAR_EQUALS = '=';

    public MultiPartParser(
            InputStream in,
            String boundary)
            throws IOException {
        mm_boundary = boundary.getBytes();
        int limit = mm_boundary.length + 2 + 4 + MAXCHUNKSIZE - 1; // +2 for \r\n and +4 for -- and actual boundary
        mm_in = new BufferedInputStream(in, limit);
        mm_partIn = new PartInputStream(mm_in, mm_boundary, limit);
        proceedToNextPart();
    }

    public boolean onValidPart() {
        return !mm_end;
    }
    // parse till the next beginn of a part
    // ended by a valid boundary or '--' for the end boundary
    public void proceedToNextPart()
            throws IOException {
        int c = 0;
        int found = -1; // either -1 means no boundary, 1 means valid boundary or 2 end boundary

        while (found < 0 && (c = mm_in.read()) != -1) {
            if (c == '\r') {
                found = checkForBoundary(mm_in, mm_boundary, 1); // check boundary with '\r' already read
            } else if (c == '-') {
                if (mm_init) // the first boundary may appear without a preceding \r\n
                    found = checkForBoundary(mm_in, mm_boundary, 3);
            }
        }
        mm_init = false; // set mm_init to false, here we know that the stream is initialized 
        mm_end = (found < 0) | (found == 2); // 2 indicates end boundary
        if (!mm_end) {
            readHeader();
            mm_partIn.renew();
        }
    }

    public Enumeration getHeaderFields() {
        return mm_header.keys();
    }

    public String getHeaderValue(String header) {
        return (String) mm_header.get(header);
    }

    public InputStream getPartInputStream() {
        if (onValidPart()) {
            return mm_partIn;
        }
        return null;
    }

    private void readHeader() throws IOException {
        String value = null;
        String key = null;
        int c, ind;
        int char_delimiter = ':';
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(128);
        mm_header.clear();

        while ((c = mm_in.read()) != -1) {
            if (c == '\r') {
                if (buffer.size() <= 1) {
                    mm_in.read(); // end of header, consume the trailing '\n'
                    break;
                }
                String line = buffer.toString();
                ind = line.indexOf(char_delimiter);
                if (ind != -1) {
                    key = line.substring(0, ind);
                    value = line.substring(ind + 1, line.length());
                    mm_header.put(key, value);
                }
                buffer.reset();
            } else if (c != '\n') {
                buffer.write(c);
            }
        }
    }

    // checks for a boundary starting with the state initialState
    // the method is intended to be used in Part byte value context
    // and is called in scenarios where part of a \r\n--boundary
    // has been already recognized and has to be rechecked for a valid
    // boundary
    // returns 1 for intermediate boundary
    // returns 2 for end boundary
    // else -1

    private int checkForBoundary(
            InputStream in,
            byte[] boundary,
            int initialState)
            throws IOException {
        int bc = 0;
        int state = initialState;
        int c = 0;

        // set states for a state machine here
        //
        // state == 0 initial check,
        //   == 1 that's a '\r' already read ,
        //   == 2 '\n' already read

        while (state >= 0 && ((c = in.read()) != -1)) {
            switch (state) {
                case 0 : if (c == '\r') {
                    state = 1;
                } else if (c == '-') {
                    state = 3;
                }
                break;
                case 1 : if (c == '\n') {
                    state = 2;
                } else {
                    state = -1; // invalidate with a new line started
                }
                break;
                case 2 : if (c == '-') {
                    // dash read 
                    state = 3;
                } else {
                    // not a dash after \n read -> not a boundary
                    state = -1;
                }
                break;
                case 3 : if (c == '-') {
                    // next dash read 
                    state = 4;
                } else {
                    // not a dash after "\n-" read -> not a boundary
                    state = -1;
                }
                break;
                case 4 : bc = 0;
                state = 5;
                // no break, because char may be in range 5->6
                // so don't waste time here
                case 5 :
                    if (c == (int) boundary[bc++]) // correct boundary
                    {
                        if (bc == boundary.length) {
                            state = 6; // match
                        }
                    } else {
                        state = -1;
                    }
                break;
                case 6 : if (c == '\r') {
                    // nextboundary -> further check
                    state = 7;
                } else if (c == '-') {
                    state = 8;
                } else {
                    // not valid ending
                    state = -1;
                }
                break;
                case 7 : if (c == '\n') {
                    state = -2; // -2 == nextpart
                } else {
                    state = -1;
                }
            break;
            case 8 : if (c == '-') {
                state = -3; // -3 == end
            }
            else {
                state = -1;
            }
            break;

        }
        }
        switch (state) {
            case -2:
                return 1; // next boundary
            case -3:
                return 2; // final boundary
            default:
                return -1; // no boundary
        }
    }

    public Hashtable getParameterParts() {
        if (!mm_partParsed) {
            parseParts();
        }
        return mm_parameterParts;
    }

    public Hashtable getFileParts() {
        if (!mm_partParsed) {
            parseParts();
        }
        return mm_fileParts;
    }

    private void parseParts() {
        mm_parameterParts = new Hashtable(10);
        mm_fileParts = new Hashtable(10);
        // We currently do not take into consideration the use of multipart bodies which are
        // actually themselves of a multipart content-type 
        // (multipart/mixed, multipart/alternative) for now

        if (onValidPart()) {
            while (onValidPart()) {
                String name = null,
                        filename = null,
                        partname = null,
                        contentType = "text/plain";
                // name represents the name of the HTTP header
                // filename represents the filename given in a form upload, if any
                // partname represents the name of the form field given to the part
                // content-type represents the content-type of the part
                Enumeration headers = getHeaderFields();

                if (headers != null) {
                    while (headers.hasMoreElements()) {
                        name = (String) headers.nextElement();
                        String value = getHeaderValue(name);
                        if (name.equalsIgnoreCase("content-disposition")) {
                            partname = getQuotedValue("name", value);
                            filename = getQuotedValue("filename", value);
                        }
                        if (name.equalsIgnoreCase("content-type")) {
                            contentType = getValue("Content-Type", value);
                            if (contentType.length() == 0) {
                                contentType = "text/plain";
                            }
                        }
                    }
                }
                Part part = null;



                InputStream partIn = getPartInputStream();
                if (partIn != null) {

                    if (contentType.equalsIgnoreCase("application/zip")) {
                        part = new FilePart(partname, filename,contentType, partIn);
                        mm_fileParts.put(partname, part);
                    }
                    else if (filename != null && filename.length() > 0) {
                        part = new FilePart(partname, filename,contentType, partIn);
                        mm_fileParts.put(partname, part);
                    } else {
                        if (contentType.equalsIgnoreCase("application/octet-stream")) {
                            // if an octect stream is part of the content, we have to make use of a properties
                            // load convenience methods
                            try {
                                mm_parameterParts.put(partname,loadPropertiesFast(partIn));
                            } catch (Exception ex) {
                                location.traceThrowableT(Severity.ERROR,
                                                         "Bad Format detected during multi-parsing of application/octet-stream content, for part name {0}.",
                                                         new Object[] {partname}, ex);
                            }
                        }
                        // otherwise we assume it is a simple var=value
                        else {
                            byte[] value = null;
                            try {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream(512);
                                int read;
                                byte[] buf = new byte[128];
                                while ((read = partIn.read(buf)) != -1) {
                                    baos.write(buf, 0, read);
                                }
                                partIn.close();
                                baos.close();
                                value = baos.toByteArray();
                            } catch (IOException ex) {
                                location.traceThrowableT(Severity.ERROR,
                                                         "Failed to read the parts data. Will replace it with byte[0]. Part name {0}, content type {1}",
                                                         new Object[] {partname, contentType}, ex);
                                value =new byte[0];
                            }
                            // the raw bytes are stored as a parameter part
                            ParamPart ppart = new ParamPart(partname);
                            ppart.setValue(value);
                            part = ppart;
                            mm_parameterParts.put(partname, part);
                        }
                    }
                    try {
                        proceedToNextPart();
                    } catch (IOException ex1) {
                            location.traceThrowableT(Severity.ERROR, "Failed proceeding to the next part", ex1);
                        throw new PortalRuntimeException(ex1);
                    }
                } else {
                    RuntimeException e = new PortalRuntimeException(
                            "Failed to retrieve a part inputstream in MultiPartParser.");
                    this.location.traceThrowableT(Severity.ERROR, 
                                                  "Failed to retrieve a part inputstream in MultiPartParser.",
                                                  e);
                    throw e;
                }
            } // end while

        }
        mm_partParsed = true;


    }
     /**
     * This Method loads properties from the given inputstream.<br>
     * This method should be used if the Strings are like ISO8859_1; a backslash, 'u' and four hex
     * digits stand for the character of that code, as TopicDataContainer writes what ISO8859_1
     * cannot hold.
     * It is optimized for the loading of properties files from an InputStream
     * and safe a lot of byte array copying loading the strings directly by 
     * reusing the bufferreader. 
     *@param mm_in the input stream to load additional properties from
     *@return a <code>Properties</code> instance with the data loaded from the given stream
     *@exception UnsupportedEncodingException
     *@exception IOException
     */
    private Properties loadPropertiesFast(InputStream mm_in)
             throws UnsupportedEncodingException, IOException {
        Properties p = new Properties();
        BufferedReader in = new BufferedReader(new InputStreamReader(mm_in,
            "8859_1"), 8192);

        String line = null;
        char firstChar = ' ';
        while ((line = in.readLine()) != null) {
            if (line.length() > 1) {
                firstChar = line.charAt(0);
                if ((firstChar == '#') || (firstChar == '!'))
                    continue;
                for (int esc = line.indexOf("\\u"); esc != -1; esc = line.indexOf("\\u", esc + 1)) {
                    if (line.length() >= esc + 6 && line.substring(esc + 2, esc + 6).matches("[0-9A-Fa-f]{4}"))
                        line = line.substring(0, esc) + (char) Integer.parseInt(line.substring(esc + 2, esc + 6), 16) + line.substring(esc + 6);
                }
                int ind = line.indexOf('=');
                // If a "=" is missing the rest is ignored
                if (ind != -1)
                    p.put(line.substring(0, ind), line.substring(ind + 1));
            }
        }
        return p;
    }// end loadPropertiesFast(InputStream mm_in)

    private String getQuotedValue(String name, String line) {
        mm_buffer.realloc(name.length() + 5);
        //The StringBuffer is never called from another Thread in order to avoid 
        // concurrency problems.
        mm_buffer.getBuffer().append( SPACE_STRING );
        mm_buffer.getBuffer().append( name );
        mm_buffer.getBuffer().append( EQUALS_CHARACTER_STRING );
        String cmpString = mm_buffer.toString();
        // We have to take care that a name may contains an equals sign
        // like in name="foo1=foo2" - which would be the case if the servlet forwards
        // key/value to another servlet 
        // So we can not simply look for an = sign to parse the quoted value!
        int nameIndex = line.indexOf(cmpString);
        String nameString = EMPTY_STRING;
        if (nameIndex != -1) {
            nameIndex += cmpString.length();
            int end = line.indexOf(QUOT_CHARACTER, nameIndex);
            if (end != -1) {
                nameString = line.substring(nameIndex, end);
            }
        }
        return nameString;
    }

    private String getValue(String name, String line) {
            mm_buffer.realloc(name.length()+5);
        //The StringBuffer is never called from another Thread in order to avoid 
        // concurrency problems.
        mm_buffer.getBuffer().append(name);
        mm_buffer.getBuffer().append(COMMA_SPACE_STRING);
        String cmpString = mm_buffer.toString();
        int nameIndex = line.indexOf(cmpString);
        String nameString = "";
        if (nameIndex != -1) {
            nameIndex += cmpString.length();
            int endIndex = line.indexOf(SEMI_COMMA_STRING, nameIndex);
            if (nameIndex != -1) {
                nameString = line.substring(nameIndex, endIndex);
            }
                  } else {
            nameString = line;
            nameIndex = nameString.indexOf(SEMI_COMMA_STRING);
            if (nameIndex != -1) {
                nameString = nameString.substring(0, nameIndex);
            }
        }
        return nameString.trim();
    }
}
