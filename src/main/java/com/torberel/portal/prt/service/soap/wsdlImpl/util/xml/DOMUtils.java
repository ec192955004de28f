package com.torberel.portal.prt.service.soap.wsdlImpl.util.xml;

import javax.wsdl.Definition;
import javax.wsdl.WSDLException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * DOM helpers of the WSDL writer: escaping of text and attribute values, attribute lookup by
 * namespace, and names qualified with the prefix a WSDL definition assigns.
 */
public class DOMUtils {

    /**
     * Escapes the markup characters and turns carriage return, line feed and tab into character
     * references, so the value survives as one normalized line.
     */
    public static String normalize(String value) {
        if (value == null) {
            return null;
        }
        StringBuffer result = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                // Apostrophes pass through unchanged, so the result belongs inside a double-quoted
                // attribute value.
                case '"': result.append("&quot;"); break;
                case '\r': result.append("&#xD;"); break;
                case '\n': result.append("&#xA;"); break;
                case '\t': result.append("&#x9;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }

    /**
     * Reverses normalize.
     */
    public static String denormalize(String value) {
        if (value == null) {
            return null;
        }
        // &amp; is replaced last, so "&amp;lt;" turns back into "&lt;" and not into "<". Replacing
        // it earlier would decode such text twice.
        return value.replace("&#x9;", "\t").replace("&#xA;", "\n").replace("&#xD;", "\r").replace("&quot;", "\"")
            .replace("&gt;", ">").replace("&lt;", "<").replace("&amp;", "&");
    }

    /**
     * The element's attribute with this namespace and local name, or null.
     */
    public static Attr getAttributeNS(Element element, String namespaceURI, String localPart) {
        return element.getAttributeNodeNS(namespaceURI, localPart);
    }

    /**
     * "prefix:localPart" with the prefix the definition declares for the namespace.
     */
    public static String getQualifiedValue(String namespaceURI, String localPart, Definition def)
        throws WSDLException {
        // The prefix lookup and any WSDLException come from the com.ibm.wsdl helper of the same
        // name.
        return com.ibm.wsdl.util.xml.DOMUtils.getQualifiedValue(namespaceURI, localPart, def);
    }
}
