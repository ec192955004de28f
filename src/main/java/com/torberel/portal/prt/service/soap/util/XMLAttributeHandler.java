package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.service.soap.SOAPParameter;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * List of Attributes (by <attributeName,Object> if the Object is a Hastable or a vector
 * the Object is not a SOAPParameter
 * 
 * 
 */
public class XMLAttributeHandler
{
    /**
     * Hashtable key is a String
     */
    Hashtable mm_listofAttributes = new Hashtable();
    /**
     * Keeps names in the order they were added, which Hashtable.keys does not. Adding an existing
     * name replaces its value but appends the name again. getKeyOrdered can then list it twice,
     * while getSize counts it once.
     */
    Vector mm_keyOrdered = new Vector();

    /**
     * Throws ClassCastException if the stored value is not a SOAPParameter.
     */
    public SOAPParameter getAttributeValue(String attributeName)
    {
        return (SOAPParameter) mm_listofAttributes.get(attributeName);
    }

    public Object getAttribute(String attributeName)
    {
        return mm_listofAttributes.get(attributeName);
    }

    public Enumeration getAttributesName()
    {
        return mm_listofAttributes.keys();
    }

    public void addAttribute(String attributeName, SOAPParameter param)
    {
        // Hashtable rejects null names and values. put throws before the name is recorded in the
        // order.
        mm_listofAttributes.put(attributeName, param);
        mm_keyOrdered.add(attributeName);
    }

    /**
     * this method is meant for Hastable or vector Object
     *
     * @param attributeName
     * @param param
     */
    public void addAttribute(String attributeName, Object param)
    {
        mm_listofAttributes.put(attributeName, param);
        mm_keyOrdered.add(attributeName);
    }

    public int getSize()
    {
        return mm_listofAttributes.size();
    }

    public java.util.Vector getKeyOrdered()
    {
        // Returns the live list, not a copy.
        return mm_keyOrdered;
    }
}
