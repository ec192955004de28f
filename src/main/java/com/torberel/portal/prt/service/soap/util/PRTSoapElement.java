/*
 * Wraps a DOM Element, forwarding the standard Element and Node operations to it unchanged, and
 * adds toString, which serializes the element as XML text. The wrapper keeps a reference to the
 * element it was given, so changes made through the wrapper or through getElement act on the same
 * node. Serialization builds one Transformer per wrapper on first use and reuses it afterwards.
 */
package com.torberel.portal.prt.service.soap.util;

import com.torberel.portal.prt.runtime.PortalRuntimeException;

import java.io.IOException;
import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.UserDataHandler;

/**
 * Wrapper around an org.w3c.dom.Element that delegates the methods below.
 * getElement returns the wrapped element.
 * Use toString to serialize the element
 */
 public class PRTSoapElement {
	 
	 /**
	  * Every delegate dereferences this, so the constructor needs a non-null element for them to
	  * work.
	  */
	 private Element mm_elem = null;
	 /**
	  * Created on the first toString call and kept for later calls.
	  */
	 private Transformer mm_transformer=null;
	 public PRTSoapElement(Element elem){mm_elem= elem;}
	 
	 public String toString(){
		    	
	    	// Example: for an element <a x="1"><b/></a> the result is that markup with no leading
	    	// XML declaration and no added indentation.
	    	if(mm_transformer==null){	        	
		    	TransformerFactory tf = TransformerFactory.newInstance();
		    	try
				{
					mm_transformer = tf.newTransformer();
				}
				catch (TransformerConfigurationException tce)
				{
					// Configuration failures become PortalRuntimeException, which is unchecked, so
					// toString declares no exception.
					throw new PortalRuntimeException(tce);
				}
	    	}	    	    	
	    	StringWriter strWriter=null;
	    	StreamResult result = null;
	    	try
			{
				strWriter = new StringWriter();
				result = new StreamResult(strWriter); 	
				DOMSource domSource = new DOMSource(mm_elem);			
				// reset restores the transformer's original settings, which is why both output
				// properties are set again on every call.
				mm_transformer.reset();
				mm_transformer.setOutputProperty(OutputKeys.INDENT,"no");
				mm_transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");			
				mm_transformer.transform(domSource, result);
				return strWriter.toString();
			}
			catch (TransformerException te)
			{			
					// Serialization errors are rethrown unchecked, wrapping the
					// TransformerException.
					throw new PortalRuntimeException(te);		    
			}
			finally
			{
				// Closing a StringWriter does not affect its contents and the string was already
				// taken, so ignoring the IOException cannot change the result.
				if (strWriter != null) {
					strWriter.flush();		
					try
					{
						strWriter.close();
					}
					catch (IOException ioe)
					{}
				}
			}	    			    	
	 }   	   
     /**
      * Returns the appended node; if it was already in the tree, DOM first removes it from its old
      * place.
      */
     public  Node appendChild(Node newChild) throws DOMException {
    	 return  mm_elem.appendChild(newChild);
     }
     /**
      * Returns a plain Node with no parent, not a PRTSoapElement; deep also copies the subtree.
      */
     public Node cloneNode(boolean deep){
    	 return  mm_elem.cloneNode(deep);
     }
     /**
      * Returns a bitmask of Node.DOCUMENT_POSITION_ flags telling where other lies relative to
      * this element.
      */
     public short compareDocumentPosition(Node other) throws DOMException{
    	 return  mm_elem.compareDocumentPosition(other);
     }
     /**
      * Returns an empty string, not null, when the attribute is absent; hasAttribute tells the two
      * apart.
      */
     public String getAttribute(String name){
    	 return  mm_elem.getAttribute(name); 
     }
     /**
      * Returns null when no attribute of that name exists.
      */
     public Attr getAttributeNode(String name){
    	 return mm_elem.getAttributeNode(name); 
     }
     public Attr getAttributeNodeNS(String namespaceURI, String localName)
    	      throws DOMException {
    	 return  mm_elem.getAttributeNodeNS(namespaceURI, localName);
     }
     public String getAttributeNS(String namespaceURI, String localName)
    	      throws DOMException {
    	 return  mm_elem.getAttributeNS(namespaceURI, localName);
     }
     /**
      * The returned map is live, so later attribute changes show up in it.
      */
     public NamedNodeMap getAttributes()
     {
    		return  mm_elem.getAttributes();
     }
     public String getBaseURI(){
    		return  mm_elem.getBaseURI();
     }
     /**
      * The list is live and reflects later insertions and removals.
      */
     public NodeList getChildNodes(){
    		return  mm_elem.getChildNodes();
     }
     /**
      * Searches descendants in document order; "*" matches every element.
      */
     public NodeList getElementsByTagName(String name){
    		return  mm_elem.getElementsByTagName(name);
     }
     public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
    	      throws DOMException{
    		return mm_elem.getElementsByTagNameNS(namespaceURI, localName);
     }
     public Object getFeature(String feature, String version){
  		return mm_elem.getFeature(feature,version);   
     }
     public Node getFirstChild(){
  		return mm_elem.getFirstChild();
     }
     public Node getLastChild(){
  		return mm_elem.getLastChild();
     }
     /**
      * null for elements created with DOM Level 1 methods, which carry no namespace information.
      */
     public String getLocalName(){
  		return mm_elem.getLocalName();
     }
     public String getNamespaceURI(){
  		return mm_elem.getNamespaceURI();
     }
     public Node getNextSibling(){
  		return mm_elem.getNextSibling();
     }
     public String getNodeName(){
  		return mm_elem.getNodeName();
     }
     public short getNodeType(){
  		return mm_elem.getNodeType();
     }
     /**
      * For an element DOM defines the node value as null; its text lives in child nodes.
      */
     public String getNodeValue() throws DOMException{
  		return mm_elem.getNodeValue();
     }
     public Document getOwnerDocument(){
   		return mm_elem.getOwnerDocument(); 
     }
     public Node getParentNode(){
  		return mm_elem.getParentNode();
     }
     public String getPrefix(){
   		return mm_elem.getPrefix(); 
     }
     public Node getPreviousSibling(){
   		return mm_elem.getPreviousSibling(); 
     }
     public TypeInfo getSchemaTypeInfo(){
   		return mm_elem.getSchemaTypeInfo();  
     }
     public String getTagName(){
   		return mm_elem.getTagName();  
     }
     
     /**
      * Concatenates the text of all descendant text nodes, skipping comments and processing
      * instructions.
      */
     public String getTextContent() throws DOMException{
    		return mm_elem.getTextContent();  
     }
     public Object getUserData(String key){
    		return mm_elem.getUserData(key);   
     }
     
     public boolean hasAttribute(String name){
     	return mm_elem.hasAttribute(name);  
     }
     
     public boolean hasAttributeNS(String namespaceURI, String localName)
    	      throws DOMException{
     	return mm_elem.hasAttributeNS(namespaceURI, localName); 
     }
     
     public boolean hasAttributes(){
     	return mm_elem.hasAttributes();  
     }
     public boolean hasChildNodes(){
     	return mm_elem.hasChildNodes();  
     }     
     /**
      * A null refChild inserts newChild at the end, as appendChild does.
      */
     public Node insertBefore(Node newChild, Node refChild)
     throws DOMException{
    		return mm_elem.insertBefore(newChild, refChild);
     }          
     public boolean isDefaultNamespace(String namespaceURI){
     	return mm_elem.isDefaultNamespace(namespaceURI);  
     }     
     /**
      * Compares names, attributes and children structurally, whereas isSameNode tests identity.
      */
     public boolean isEqualNode(Node arg){
     	return mm_elem.isEqualNode(arg);  
     }          
     public boolean isSameNode(Node other){
     	return mm_elem.isSameNode(other);  
     }     
     public boolean isSupported(String feature, String version){
     	return mm_elem.isSupported(feature, version);  
     } 
     /**
      * A null prefix looks up the default namespace.
      */
     public String lookupNamespaceURI(String prefix){
     	return mm_elem.lookupNamespaceURI(prefix);  
     }
     public String lookupPrefix(String namespaceURI){
     	return mm_elem.lookupPrefix(namespaceURI);  
     }
     /**
      * Merges adjacent text nodes and removes empty ones throughout the subtree.
      */
     public void normalize(){
     	 mm_elem.normalize();  
     }
     public void removeAttribute(String name) throws DOMException{
      	  mm_elem.removeAttribute(name);  
     }
     public Attr removeAttributeNode(Attr oldAttr) throws DOMException{
      	  return  mm_elem.removeAttributeNode(oldAttr);  
     }
     public void removeAttributeNS(String namespaceURI, String localName)
     throws DOMException{
       	  mm_elem.removeAttributeNS(namespaceURI, localName);  
     }
     /**
      * Throws DOMException when oldChild is not a child of this element.
      */
     public Node removeChild(Node oldChild) throws DOMException
     {
    		return mm_elem.removeChild(oldChild);
     }          
     public Node replaceChild(Node newChild, Node oldChild)
     throws DOMException{
  		return mm_elem.replaceChild(newChild, oldChild);  
     }
     public void setAttribute(String name, String value) throws DOMException{
     	 mm_elem.setAttribute(name, value);  
     }
     /**
      * Returns the attribute it replaced, or null.
      */
     public Attr setAttributeNode(Attr newAttr) throws DOMException{
         return  mm_elem.setAttributeNode(newAttr);  
     }
     public Attr setAttributeNodeNS(Attr newAttr) throws DOMException{
         return  mm_elem.setAttributeNodeNS(newAttr);  
     }
     public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
     throws DOMException{
    	 mm_elem.setAttributeNS(namespaceURI, qualifiedName,value);  
     }
     /**
      * Marks the attribute as an ID so Document.getElementById can find this element; throws
      * DOMException if the attribute is absent.
      */
     public void setIdAttribute(String name, boolean isId)
     throws DOMException{
    	 mm_elem.setIdAttribute(name, isId);  
     }
     public void setIdAttributeNode(Attr idAttr, boolean isId)
     throws DOMException{
    	 mm_elem.setIdAttributeNode(idAttr, isId);  
     }
     public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
     throws DOMException{
    	 mm_elem.setIdAttributeNS(namespaceURI, localName, isId);  
     }
     /**
      * Has no effect on an element, whose node value is defined as null.
      */
     public void setNodeValue(String nodeValue) throws DOMException{
    	 mm_elem.setNodeValue(nodeValue);  
     }
     public void setPrefix(String prefix) throws DOMException{
    	 mm_elem.setPrefix(prefix);  
     }
     /**
      * Replaces all children with a single text node, or with nothing when the string is empty or
      * null.
      */
     public void setTextContent(String textContent) throws DOMException{
    	 mm_elem.setTextContent(textContent);  
     }
     
     /**
      * Returns the data previously stored under key, or null.
      */
     public Object setUserData(String key, Object data, UserDataHandler handler){
    	 return mm_elem.setUserData(key, data, handler);
     }
     public Element getElement(){return mm_elem;}
}
