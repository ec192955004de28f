package com.torberel.portal.pcd.gl.transport;

import com.torberel.portal.pcd.gl.IBasicUnit;
import com.torberel.portal.pcd.gl.internal.ITextResource;
import com.torberel.portal.pcd.gl.xml.PcdXMLSerializer;
import com.torberel.portal.pcd.gl.xml.PcdXmlAttributes;
import com.torberel.portal.pcd.pl.PlFactory;
import com.torberel.portal.pcd.pl.transaction.TransactionHandle;

import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingException;

/**
 *  Class which represents the <code>TextInfo</code> object of the export XML structure. The class is used to represent
 *  text data in XML format. The XML format includes a header that holds information about the original
 *  unit (language, responsible, package, domain, description, UID) and the translation relevant text resources.
 */
public class TextInfo {

    //
    // element names
    //
    public static final String E_ROOT = "ROOT";
    public static final String E_GENERAL = "GENERAL";
    public static final String E_ORIGLANG = "ORIGLANG";
    public static final String E_RESPONSIBLE = "RESPONSIBLE";
    public static final String E_PACKAGE = "PACKAGE";
    public static final String E_DOMAIN = "DOMAIN";
    public static final String E_DESCRIPTION = "DESCRIPTION";
    public static final String E_UID = "UID";
    public static final String E_RESOURCES = "RESOURCES";
    public static final String E_TEXT = "TEXT";
    public static final String E_SKIP_TRANSLATION = "SKIP_TRANSLATION";

    //
    // attribute names
    //
    public static final String A_CONV_VERSION = "CONV_VERSION";
    public static final String A_DESCRIPTION = "DESCRIPTION";
    public static final String A_AKEY = "AKEY";
    public static final String A_TYPE = "TYPE";
    
    //
    // header of the exchange file / TextInfo
    //
    public static final String CONV_VERSION = "1.1";

    //
    // fallback text types
    //
    // text type for short texts
    private static final String XTXT = "XTXT";
    // text type for long texts
    private static final String YTXT = "YTXT";
     
    /**
     * Only these types are written unchanged; any other type, or a null one, is replaced by XTXT
     * or YTXT in getValidTextType.
     */
    private static final Set<String> ALLOWED_TEXT_TYPES = new HashSet<>(41);
    static{
        ALLOWED_TEXT_TYPES.add("XBLI");
        ALLOWED_TEXT_TYPES.add("XBUT");
        ALLOWED_TEXT_TYPES.add("XCKL");
        ALLOWED_TEXT_TYPES.add("XCOL");
        ALLOWED_TEXT_TYPES.add("XFLD");
        ALLOWED_TEXT_TYPES.add("XGRP");
        ALLOWED_TEXT_TYPES.add("XLNK");
        ALLOWED_TEXT_TYPES.add("XLOG"); 
        ALLOWED_TEXT_TYPES.add("XLST");
        ALLOWED_TEXT_TYPES.add("XMEN");
        ALLOWED_TEXT_TYPES.add("XMIT");
        ALLOWED_TEXT_TYPES.add("XMSG");
        ALLOWED_TEXT_TYPES.add("XRBL");
        ALLOWED_TEXT_TYPES.add("XTBS");
        ALLOWED_TEXT_TYPES.add("XTIT");
        ALLOWED_TEXT_TYPES.add("XTOL");
        ALLOWED_TEXT_TYPES.add("XTND");
        ALLOWED_TEXT_TYPES.add(XTXT);
        ALLOWED_TEXT_TYPES.add("YBLI");
        ALLOWED_TEXT_TYPES.add("YDEF");
        ALLOWED_TEXT_TYPES.add("YDES");
        ALLOWED_TEXT_TYPES.add("YINS");
        ALLOWED_TEXT_TYPES.add(YTXT);
        ALLOWED_TEXT_TYPES.add("YLOG");
        ALLOWED_TEXT_TYPES.add("YTIC");
        ALLOWED_TEXT_TYPES.add("YMSG");
        ALLOWED_TEXT_TYPES.add("YINF");
        ALLOWED_TEXT_TYPES.add("YTEC");
        ALLOWED_TEXT_TYPES.add("ZHTM");     
    }
    
    //
    // GENERAL
    //
    /**
    * Name of the original language.
    */
    private String originalLanguageString;
    private String responsible;
    private String collection;
    private String domain;
    private String description;
    private String uidDescription;
    private String uid;

    /**
     * Creates a new TextInfo instance containing all the relevant information. The original locale is obtained from the <code>IBasicUnit</code>
     * object and converted to upper case (ex., en_US is converted to EN_US). If it is null, the default PCD locale is used.
     * @param transactionHandle
     * The transaction handle.
     * @param unit
     * The object containing the basic data of the unit.
     */
    public TextInfo(TransactionHandle transactionHandle, IBasicUnit unit) throws NamingException {

        Locale originalLocale = unit.getOriginalLocale(transactionHandle);
        if (originalLocale != null) {
            // The locale is upper-cased with a fixed English locale so the result does not depend
            // on the default locale, e.g. en_US becomes EN_US.
            this.originalLanguageString = originalLocale.toString().toUpperCase(Locale.ENGLISH);
        }
        else {
            // When the unit has no original locale, the platform default locale is used,
            // upper-cased in the same way.
            this.originalLanguageString = PlFactory.getInstance().getDefaultLocale().toString().toUpperCase(Locale.ENGLISH);   
        }

        this.responsible = unit.getResponsible(transactionHandle);
        this.collection = unit.getCollection(transactionHandle);
        this.domain = unit.getDomain(transactionHandle);
        // The description is read for the empty locale, the same key that is used to fetch the
        // exported text resources.
        this.description = unit.getDescription(transactionHandle, PcdTransportTextData.EMPTY_LOCALE);
        // NOTE: use the PCD-Internal key for exporting the UID
        this.uidDescription = unit.getPcdNameInNamespace(transactionHandle).toString();
        // The UID element holds the shortened form of this name, and the full name goes into its
        // DESCRIPTION attribute.
        this.uid = PlFactory.getInstance().convertNameToShortName(this.uidDescription, true);

    }


// ***************************************************************************
//  writing XML
// ***************************************************************************
 
    /**
     *  Writes out XML version of the object to the given <code>OutputStream</code>, with sorted text resources.
     * 
     *  @param aOutputStream the <code>OutputStream</code> to initialize the serializer 
     *  @param textData the data that should be exported as XML 
     */
    public void writeXml(OutputStream aOutputStream, PcdTransportTextData textData) throws NamingException {
        writeXml(aOutputStream, textData, true);
    }

    /**
     *  Writes out XML version of the object to the given <code>OutputStream</code>.
     * 
     *  @param aOutputStream the <code>OutputStream</code> to initialize the serializer 
     *  @param textData the data that should be exported as XML 
     *  @param sorted if true the text resources are sorted  
     */
    public void writeXml(OutputStream aOutputStream, PcdTransportTextData textData, boolean sorted) throws NamingException {
        // init serializer
        PcdXMLSerializer xmlSerializer = new PcdXMLSerializer(aOutputStream, true, true);
        xmlSerializer.startDocument();

        // holds all XML attributes
        PcdXmlAttributes xmlAttributes = new PcdXmlAttributes();
        // <ROOT>
        xmlAttributes.addAttribute(A_CONV_VERSION, CONV_VERSION);
        // The same attribute holder is reused for every element, so it has to be cleared after
        // each use; otherwise CONV_VERSION would also appear on GENERAL and its children.
        xmlSerializer.startElement(E_ROOT, xmlAttributes);
        xmlAttributes.clear();
        // <GENERAL>
        xmlSerializer.startElement(E_GENERAL, xmlAttributes);
        // <ORIGLANG>
        xmlSerializer.serializeElement(E_ORIGLANG, xmlAttributes, originalLanguageString);
        // <RESPONSIBLE>
        xmlSerializer.serializeElement(E_RESPONSIBLE, xmlAttributes, responsible);
        // <PACKAGE>
        xmlSerializer.serializeElement(E_PACKAGE, xmlAttributes, collection);
        // <DOMAIN>
        xmlSerializer.serializeElement(E_DOMAIN, xmlAttributes, domain);
        // <DESCRIPTION>
        xmlSerializer.serializeElement(E_DESCRIPTION, xmlAttributes, description);
        // <UID> uses the PCD name
        xmlAttributes.addAttribute(A_DESCRIPTION, uidDescription);
        xmlSerializer.serializeElement(E_UID, xmlAttributes, uid);
        // Without this clear, the DESCRIPTION attribute would be copied onto SKIP_TRANSLATION and
        // RESOURCES.
        xmlAttributes.clear();
        // <SKIP_TRANSLATION> if there is nothing to translate
        if(!textData.containsTranslationRelevantTexts()){
        	// SKIP_TRANSLATION is an empty marker element inside GENERAL, written only when no
        	// resource is translation relevant.
        	xmlSerializer.serializeElement(E_SKIP_TRANSLATION, xmlAttributes, null);
        }
        // </GENERAL>
        xmlSerializer.endElement(E_GENERAL);

        // <RESOURCES>
        xmlSerializer.startElement(E_RESOURCES, xmlAttributes);
        // <TEXT> note: serialize only translation relevant texts
        Enumeration textResEnum;
        // Sorting makes the output order repeatable, because it no longer depends on the order of
        // the underlying enumeration.
        if (sorted) {
            textResEnum = getSortedEnumeration(textData.getTextResources(PcdTransportTextData.EMPTY_LOCALE));
        } else {
            textResEnum = textData.getTextResources(PcdTransportTextData.EMPTY_LOCALE);
        }
        while(textResEnum.hasMoreElements()){
            ITextResource textResource = (ITextResource) textResEnum.nextElement();
            String text = textResource.getText();
            // Resources that are not translation relevant, or have a null or empty text, are
            // skipped, so RESOURCES may end up with no TEXT elements.
            if(textResource.isTranslationRelevant() && text != null && !"".equals(text)){
                xmlAttributes.addAttribute(A_AKEY, textResource.getKey());
                xmlAttributes.addAttribute(A_TYPE, getValidTextType(textResource.getTextType(), text));
                xmlSerializer.serializeElement(E_TEXT, xmlAttributes, text);
                // Clearing here keeps AKEY and TYPE from one TEXT element off the next one.
                xmlAttributes.clear();
            }
        }

        // </RESOURCES>
        xmlSerializer.endElement(E_RESOURCES);

        // </ROOT>
        xmlSerializer.endElement(E_ROOT);
    }
    
    /**
     * Returns the text type if type is allowed, otherwise returns YTXT or XTXT depending
     * on text length. 
     * 
     * @param aTextType the text type to check
     * @param aText the text
     * @return the valid text type
     */
    public static String getValidTextType(String aTextType, String aText){
        if(aTextType != null && ALLOWED_TEXT_TYPES.contains(aTextType)){
            return aTextType;
        } else if (aText.length() < 180){
            return XTXT;
        } else {
            return YTXT;
        }
    }
    
    /**
     * Sorts the elements of an enumeration and returns a new enumeration. 
     * @param aEnumeration the enumeration to sort
     * @return The elements of the input enumeration, sorted in their natural order
     */
    private static Enumeration getSortedEnumeration(Enumeration aEnumeration) {
        Vector vector = new Vector();
        while (aEnumeration.hasMoreElements()) {
            vector.add(aEnumeration.nextElement());
        }
        // This relies on natural ordering, so every element must be Comparable, or the sort throws
        // ClassCastException.
        Collections.sort(vector);
    
        // The result is a snapshot: later changes to the source have no effect on the returned
        // enumeration.
        return vector.elements();
    }
}
