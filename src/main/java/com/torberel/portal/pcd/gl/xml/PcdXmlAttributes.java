package com.torberel.portal.pcd.gl.xml;

import org.xml.sax.helpers.AttributesImpl;

/**
 * this helper class extends the attributes implementation from SAX
 * with methods to simply add an attribute by name and value or
 * remove a given attribute by name.
 */
public class PcdXmlAttributes extends AttributesImpl {

  public void addAttribute(String attributeName, String attributeValue){
    // Empty namespace URI and type, with the name used as both local and qualified name.
    addAttribute("",attributeName,attributeName,"",attributeValue);
  }

  public void removeAttribute(String attributeName){
    // getIndex returns -1 for an unknown name; that value is passed on to removeAttribute
    // unchanged.
    int attributeIndex = getIndex(attributeName);
    removeAttribute(attributeIndex);
  }
}
