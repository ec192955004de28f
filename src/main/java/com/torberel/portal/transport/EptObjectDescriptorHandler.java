package com.torberel.portal.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * This class handles the generation and reading of an Ept Object Descriptor,
 * e.g. as part of an Ept transport archive.
 * Consists of writing a <code>java.util.Properties</code> file.
 *
 */

public class EptObjectDescriptorHandler {

    // The ObjectDescriptor which was read or to be written.
    private BasicObjectDescriptor objectDescriptor = null;

    /**
     * Entry of the conversion map, which maps EPS attribute values to
     * EPT attribute values, keyed by the attribute name.
     *
     * Maps the old value (EPS) to the new value (EPT).
     */
    private static final class ConversionMapEntry {
        public String oldValue;
        public String newValue;
        public ConversionMapEntry(String pOldVal, String pNewVal) {
            oldValue = pOldVal;
            newValue = pNewVal;
        }
    };
    
    /**
     * Key is the attribute name; a value is replaced only when it equals the entry's old value
     * exactly, so other values pass through unchanged.
     */
    private static final Map<String, ConversionMapEntry> ATTR_CONVERSION_MAP;
    
    static {
        ATTR_CONVERSION_MAP = new HashMap<String, ConversionMapEntry>();
        ATTR_CONVERSION_MAP.put("com.sap.portal.transport.transport_mode", new ConversionMapEntry("all", "data"));
    }
    
    /**
     * Constructs a EPT ObjectDescriptorHandler.
     *
     */
    public EptObjectDescriptorHandler() {
        // EMPTY
    }

    /**
     * Creates an EPT ObjectDescriptor Handler from a given ObjectDescriptor.
     *
     * @param   aObjectDescriptor the ObjectDescriptor to be written in
     *          a file to a output stream
     */
    public EptObjectDescriptorHandler(IObjectDescriptor aObjectDescriptor) {
        // A BasicObjectDescriptor is shared as is, so later changes to it show in what write()
        // stores; other implementations are copied.
        if (aObjectDescriptor instanceof BasicObjectDescriptor) {
        	this.objectDescriptor = (BasicObjectDescriptor)aObjectDescriptor;
        } else {
        	this.objectDescriptor = new BasicObjectDescriptor(aObjectDescriptor);
        }
    }

    /**
     *
     * Writes an ObjectDescriptor using a specified output stream.
     * The output stream is not closed.
     *
     * @param   outputStream the output stream to write to.
     * @throws  java.io.IOException
     * @see     OutputStream
     */
    public void write(OutputStream outputStream) throws IOException {
        // Only the no-argument constructor leaves the descriptor null, and a successful read()
        // sets it.
        if (objectDescriptor == null) {
            throw new IllegalStateException(
                    "EptObjectDescriptorHandler: must be initialized with non-null object descriptor before calling write()");
        }
        Properties properties = new Properties();

        Enumeration keys = objectDescriptor.getKeys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            // Properties.setProperty rejects null values, so every key must have a non-null value
            // here.
            properties.setProperty(key, objectDescriptor.getValue(key));
        }

        properties.store(outputStream, "EPT Object Descriptor");
    }


    /**
     *
     * Reads an ObjectDescriptor stored as <code>java.util.Properties</code>
     * file using a specified input stream.
     * The input stream is not closed.
     *
     * @param   inputStream   the file input stream to read from.
     * @throws  java.io.IOException
     * @see     java.util.Properties
     */
    public BasicObjectDescriptor read(InputStream inputStream) throws IOException {
    	BasicObjectDescriptor anObjectDescriptor;
        Properties properties = new Properties();
        
        properties.load(inputStream);
        anObjectDescriptor = new BasicObjectDescriptor();

        String key;
        // Keys come in hash order, not file order; duplicate keys in the file have already
        // collapsed to the last value.
        Enumeration keys = properties.keys();
        while (keys.hasMoreElements()) {
            key = (String)keys.nextElement();
            String value = properties.getProperty(key);

            //  Convert EPS values to EPT values, if possible.
            ConversionMapEntry convMapEntry = ATTR_CONVERSION_MAP.get(key);
            if ((convMapEntry != null) && (convMapEntry.oldValue.equals(value))) {
                value = convMapEntry.newValue;
            }
            anObjectDescriptor.setValue(key, value);
        }

        // After read(), write() stores the converted descriptor, not the raw file contents.
        objectDescriptor = anObjectDescriptor;

        return anObjectDescriptor;
    }
}
