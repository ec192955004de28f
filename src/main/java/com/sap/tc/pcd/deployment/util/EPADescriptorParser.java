/*
 * Scans an XML descriptor file with SAX and reports whether any objectType element holds exactly
 * one of the fixed type names in PORTAL_SEMANTIC_TYPES. containsPortalSemanticTypes builds a
 * reader, attaches an inner handler and parses the file. The handler works on the outer instance's
 * fields, so the parse state and the result flag live in the parser object itself. startElement
 * marks where new text begins, characters gathers the objectType text in last_text, and endElement
 * compares it against the list.
 */
package com.sap.tc.pcd.deployment.util;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class EPADescriptorParser {

    /**
     * Passed to InputSource as a SAX system identifier, so the parser resolves it as a URI or
     * path.
     */
    private String fileName;

    /**
     * Set only by the handler and never cleared, so once a match is found every later call on the
     * same instance returns true.
     */
    private boolean containsPortalSemanticTypes = false;


    // sax parser related
    boolean inObjectTypeElement = false;
    /**
     * True right after any element start, so the next text chunk replaces last_text instead of
     * being appended to it.
     */
    boolean start_of_characters = false ;
    String last_text = "";
    public static String OBJECT_TYPE_ELEMENT = "objectType";
    
    private static final String[] PORTAL_SEMANTIC_TYPES = {"com.torberel.portal.iview",
        "com.torberel.portal.page",
        "com.torberel.portal.layout",
        "com.torberel.portal.desktop",
        "com.torberel.portal.role",
        "com.torberel.portal.system",
        "com.sap.portal.obn.businessObject",
        "com.sap.portal.obn.operation",
        "com.sap.portal.workcenter",
        "com.torberel.portal.workset",
        "com.torberel.portal.rolefolder",
        "com.sap.portal.cnpcollection",
        "com.sap.portal.externaliview",
        "com.sap.portal.pcm.extendedFolder",
        "com.sap.portal.controlcenter",
        "com.sap.portal.admin.studio.config.pcmentrypoint",
        "com.sap.portal.admin.studio.config.action",
        "com.sap.portal.admin.studio.config.adminstudio",
        "com.sap.portal.pcm.searchfolder"};
    

    public EPADescriptorParser(String toplevelDescriptorFileName) {
        this.fileName = toplevelDescriptorFileName;
    }

    /**
     * @return true if delivered component reference element has a portal specific object type
     */
    public boolean containsPortalSemanticTypes() {

        XMLReader xmlReader = makeXMLReader();
        xmlReader.setContentHandler( new EPADescriptorHandler() );

        try {
            InputSource inputSource = new InputSource( fileName );
            xmlReader.parse( inputSource );
        }
        catch ( IOException ioe ) {
            System.out.println("Error while parsing " + fileName );
            ioe.printStackTrace();
        }
        catch ( SAXException se ) {
            System.out.println("Error while parsing " + fileName );
            se.printStackTrace();
        }

        // Parse errors are only printed. The flag keeps whatever value the handler set before the
        // failure, so a match read before a parse error still yields true.
        return containsPortalSemanticTypes;

    }

    // creates an instance of XMLReader   
    private XMLReader makeXMLReader(){

        SAXParserFactory factory = SAXParserFactory.newInstance();
        XMLReader reader = null;
        try {
            SAXParser saxParser = factory.newSAXParser();
            reader = saxParser.getXMLReader();
            // external entities are not resolved
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch ( ParserConfigurationException e ) {
            System.out.println("Error creating a new parser");
            e.printStackTrace();
        } catch ( SAXException e ) {
            System.out.println("Error creating a new parser");
            e.printStackTrace();
        }

        // Null only if newSAXParser or getXMLReader fails. If a setFeature call throws, the reader
        // is still returned, but the entity features after the failing call are not applied.
        return reader;
    }

    public class EPADescriptorHandler extends DefaultHandler implements ContentHandler {


        public final void startElement(String url, String name, String qName, Attributes atts)
                throws SAXException {

            start_of_characters = true;

            if (OBJECT_TYPE_ELEMENT.equals(qName)) {                
                inObjectTypeElement = true;
            }
        }

        public final void endElement(String url, String name, String qName) throws SAXException {
            if (OBJECT_TYPE_ELEMENT.equals(qName)) {
                inObjectTypeElement = false;

                // The comparison is exact and case-sensitive, so objectType text with surrounding
                // spaces or tabs does not match any entry.
                for (int i = 0; i < PORTAL_SEMANTIC_TYPES.length; i++) {
                    if (last_text.equals(PORTAL_SEMANTIC_TYPES[i])) {
                        containsPortalSemanticTypes = true;
                    }                    
                }                

            }
        }

        /**
         * SAX may split one text node over several calls. The first chunk after a start tag
         * replaces last_text and later chunks are appended, so "com.torberel.portal." followed by
         * "page" gives "com.torberel.portal.page". A chunk that is exactly "\n" is skipped.
         */
        public final void characters(char[] ch, int start, int len) {

            if (inObjectTypeElement) {
                    String chars = new String(ch, start, len);
                    if (start_of_characters) {
                      if (!chars.equals("\n")) {
                        last_text = chars;
                      }      
                    }else{
                      if (!chars.equals("\n")) {
                        last_text = last_text + chars;
                      }
                    }
                    start_of_characters = false;                
            }

        }
    }
    
}
