/*
 * Turns an XML fragment given as text into a DOM element held in a PRTSoapElement, and hands that
 * element back as a string, a NormalizedString, a DOM Element or a copy under a SOAP element. The
 * String and NormalizedString constructors both end in setContent, which wraps the fragment in a
 * temporary root, parses it and keeps its first element child. The mm_XMLHandlingOk flag records
 * whether an element was stored, and getContent and the transform methods return null or throw
 * while it is false. The copy into SOAP walks the DOM tree recursively and rebuilds elements,
 * attributes and text through the SOAP API.
 */
package com.torberel.portal.prt.service.soap.types;

import com.torberel.portal.prt.service.soap.util.PRTSoapElement;
import com.torberel.portal.prt.service.soap.wsdlImpl.util.xml.DOMUtils;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * XMLData type: holds a raw XML fragment as an element that can be
 * inserted into a SOAP element.
 */
public class XMLData {
	
	/////////////
	//ATTRIBUTES
    /////////////
	
	private PRTSoapElement mm_content;

	//raw content as given to the constructor
    private String mm_rawContent;
    /*
     * true when the XML content was deserialized successfully
     */
    private boolean mm_XMLHandlingOk = false;
    

	//////////////
	//CONSTRUCTOR
    //////////////

    
	// empty constructor
	public XMLData() {
		mm_content = null;
	    mm_XMLHandlingOk = false;	
	}
	
	/**
	 * Wraps an existing DOM element and marks it handled without any parsing.
	 */
	public XMLData(Element element) {
			mm_content = new PRTSoapElement(element);
		    mm_XMLHandlingOk = true;	
		}

	/**
	 * Keeps the text as given for getRawContent, then parses it through setContent; parse errors
	 * and the empty-input checks propagate to the caller.
	 */
	public XMLData(String content) throws Exception{
		mm_rawContent = content; 
		mm_XMLHandlingOk = false;
		//re-dispatch the call with the normalized String 
		setContent(new NormalizedString(content));
	}
	
	public XMLData(NormalizedString content) throws Exception{
		mm_XMLHandlingOk = false;
		// The raw copy is the non-normalized text, which is the same text setContent parses.
		mm_rawContent = content.getContentNoNormalized(); 
		setContent(content);
	}

	//////////////
	//ATTRIBUTES
    //////////////

	public NormalizedString getContent() {
		//mm_content can be set up if initialisation is ok !
		if (mm_content != null && mm_XMLHandlingOk) {
			// The same condition is checked again inside, and the result is built from the string
			// form of the stored element, not from the original input.
			return transformContentAsNormalizedString();
		} else {
			return null;
		}
	}

	/**
	 * Parses the given XML fragment, wrapped in a temporary root element,
	 * and keeps its first element.
	 * 
	 * @param data
	 */
	public void setContent(NormalizedString data) throws Exception{
		// A null argument leaves the object unchanged.
		if (data == null) return;
		StringBuffer dataConverted = new StringBuffer();
		String RootNode__to_extract = "RootNode__to_extract";
		// The fragment is wrapped in a temporary root so that bare text or several top-level nodes
		// still form one well-formed document; "<a x='1'>hi</a>" becomes <RootNode__to_extract><a
		// x='1'>hi</a></RootNode__to_extract>.
		dataConverted.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		dataConverted.append("<");
		dataConverted.append(RootNode__to_extract);
		dataConverted.append(">");
		dataConverted.append(data.getContentNoNormalized());
		dataConverted.append("</");
		dataConverted.append(RootNode__to_extract);
		dataConverted.append(">");
		// Encoded as UTF-8 to match the encoding declared in the prolog.
		ByteArrayInputStream inputSource = new ByteArrayInputStream(dataConverted.toString().getBytes(StandardCharsets.UTF_8));
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness fills in local names and namespace URIs, which
		// insertContentInSOAPElement uses to rebuild elements.
		factory.setNamespaceAware(true);
		// Malformed input, such as an unclosed tag, makes parse throw before any field is
		// assigned, so the object keeps its previous state.
		Document dom = factory.newDocumentBuilder().parse(inputSource);
		NodeList list = dom.getChildNodes(); 
		if (list.getLength()<1) {
			mm_XMLHandlingOk = false;
			throw new IllegalArgumentException("data empty in the DOM Object");
		}
		//get the first element (the temporary root)
		Element temporaryRoot = (Element)list.item(0);	
		NodeList listXMLDataChilds = temporaryRoot.getChildNodes();
		// Empty input gives a root with no children and is rejected here.
		if (listXMLDataChilds.getLength()<1) {
			mm_XMLHandlingOk = false;
			throw new IllegalArgumentException("no element in the DOM Object");
		}

		//normaly 1, but if not (white spaces etc... ) ..					
		for(int i=0; i < listXMLDataChilds.getLength(); i++)
		{
			//get the first element child
			Node node = listXMLDataChilds.item( i );
			// Text before the first element, such as leading whitespace, is skipped; only the
			// first element child is kept, and any later siblings are discarded.
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				mm_content = new PRTSoapElement((Element)node);	
				mm_XMLHandlingOk = true;
				break;
			}
		}

		// Reached when the fragment holds only text or comments and no element has been stored, so
		// the flag is cleared.
		if (mm_content == null) {
			mm_XMLHandlingOk = false;
		}
	}
    
   
    
    public String transformContentAsString(){
    	// In this state transformContentAsNormalizedString returns null, but this method throws.
    	if (mm_XMLHandlingOk==false) {
    		throw new IllegalArgumentException("data empty after the deserialization of the " +
		"XML content [transformContentAsString]");	
    	}  
    	if (mm_content != null) {
    		return mm_content.toString();
    	} else {
    		return null;
    	}
    }
    
    public void insertContentInSOAPElement(SOAPElement parent, SOAPEnvelope env){
    	if (mm_content == null) 
    		throw new IllegalArgumentException("data empty of XML content [insertContentInSOAPElement]");	
    	// Requires only a stored element, not the parse flag; the element is copied recursively
    	// below parent.
    	insertContentInSOAPElement(mm_content.getElement(), parent, env);
    } 
    
	private void insertContentInSOAPElement(Element source, SOAPElement parent, SOAPEnvelope env){
		if (source == null) return;
		try {
			// The local name is null for nodes built without namespace support, so the node name
			// is used in that case.
			String localName = (source.getLocalName() != null) ? source.getLocalName() : source.getNodeName();
			// Namespaced elements are recreated with their URI and original prefix, or with an
			// empty prefix for a default namespace; other elements get a plain name.
			SOAPElement element = (source.getNamespaceURI() != null)
					? parent.addChildElement(localName, (source.getPrefix() != null) ? source.getPrefix() : "", source.getNamespaceURI())
					: parent.addChildElement(localName);
			//////////////////
			//deal attributes
			NamedNodeMap attrs= source.getAttributes();
			if (attrs != null) {
				Attr attr;
				for (int i = 0; i < attrs.getLength(); i++) {
					attr = (Attr) attrs.item(i);	
					// Each attribute is recreated from its qualified name only, with no namespace
					// URI.
					javax.xml.soap.Name nAttr = env.createName(attr.getName());
					element.addAttribute(nAttr,attr.getValue());
				}
			}
			//insert content
			if (source.getNodeValue()!=null) {
				element.addTextNode(source.getNodeValue());
			}
		//check if childs
		if (source.hasChildNodes()) {
			    		
			NodeList list = source.getChildNodes(); 
			// Children are copied in document order: elements recurse into the new element, text
			// and CDATA become text nodes, and other node types such as comments are dropped.
			for(int i=0; i < list.getLength(); i++) {
				Node node = list.item( i );
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					insertContentInSOAPElement((Element)node,element, env);
				}
	    		
				if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
					element.addTextNode(((Text)node).getData());	    		   
				}
			}
		}
	} catch(SOAPException e) {
		// A SOAP failure stops the copy, and elements already added to parent stay there.
		throw new IllegalStateException("Error during the insert [" + e.toString()+"]");
		}
	}
    
    
    /**
     * @post valid only if xmlData deserialisation is ok
     * @return the element of the XMLData content
     */
    public Element transformContentAsElement(){
    	
    	// Both a failed parse and a missing element are reported as IllegalArgumentException.
    	if (mm_XMLHandlingOk != true)throw new IllegalArgumentException("data empty after the deserialization of the " +
		"XML content [transformContentAsElement]");	 
    	
    	if (mm_content == null) throw new IllegalArgumentException("data empty after the deserialization of the " +
		"XML content [transformContentAsElement]");	

    	return mm_content.getElement();
    }

    public NormalizedString transformContentAsNormalizedString(){
    	
    	if (mm_XMLHandlingOk != true) return null;
    	
    	if (mm_content != null) {
    		String contentConverted = transformContentAsString();
    		if (contentConverted != null) {
    			return new NormalizedString(contentConverted);
    		} else {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }
    
    /**
     * Self-test that prints the outcome of each step; failures in steps 2 and 3 are caught and
     * printed, while the final transformContentAsElement call throws out of main if parsing did
     * not store an element.
     */
    public static void main(String[] args) {
    	String TEST_CONTENT = "dhdhiwdhfeiw";
    	NormalizedString TEST_CONTENT_NORM = new NormalizedString(TEST_CONTENT, false);
    	
    		System.out.println("validate NORMALIZE");
    		System.out.println(NormalizedString.validateNormalizedStringRepresentation(DOMUtils.normalize(TEST_CONTENT)));
    	
    		System.out.println("validate BASE");
    		System.out.println(NormalizedString.validateNormalizedStringRepresentation(TEST_CONTENT));
    	
    		System.out.println("step 1. Test NormalizedString.toString()");
    		System.out.println(TEST_CONTENT_NORM);
    		if (TEST_CONTENT_NORM.getContentNormalized()
    			.equals(DOMUtils.normalize(TEST_CONTENT)))
    			System.out.println("step 1. Test NormalizedString Compare OK ");
    		else
    			System.out.println("step 1. Test NormalizedString Compare Fail ");
    		
    		System.out.println("\n\n--------------");
    		
    		try {
	    		System.out.println("step 2.1 Test XMLData constructor empty");
	    		XMLData typetest = new XMLData();
	    		System.out.println(typetest);
	    		System.out.println("step 2.2 Test XMLData constructor String");
	    		typetest = new XMLData(TEST_CONTENT);
	    		typetest.transformContentAsElement();
	    		System.out.println("step 2.3 Test XMLData constructor NormalizedString");
	    		typetest = new XMLData(TEST_CONTENT_NORM);
	    		typetest.transformContentAsElement();
    		} catch (Exception e2) {
    			System.out.println("Step 2 fail !");
    			e2.printStackTrace();
    		}
    		System.out.println("\n\n--------------");
    		
    		XMLData type = new XMLData();
    		try{
    		type.setContent(TEST_CONTENT_NORM);
    		System.out.println("step 3. Test setContent method Ok!");
    		} catch (Exception e) {
    			System.out.println("step 3. Test setContent method fail!");
    			e.printStackTrace();
    		}

    		// getContent returns null unless setContent stored an element, so test input that
    		// holds no element prints error1 here.
    		NormalizedString contentreturn = type.getContent();
    		if (contentreturn == null) 
    			System.out.println("step 4.error1 Test getContent method fail!");
    		else if (contentreturn.equals(TEST_CONTENT_NORM)) {
    				System.out.println("step 4. Test getContent method OK!");
    		} else       		
    			System.out.println("step 4.error2 Test getContent method fail!");
    		      			
    		NormalizedString contentNormalized = type.getContent();
    		if (contentNormalized == null) 
    			System.out.println("step 5.error1 Test transformContentAsNormalizedString method fail!");
    		else {
    			System.out.println("step 5. "+contentNormalized.getContentNormalized());
    		}
    		
    		Element el = type.transformContentAsElement();
    		if (el == null) 
    			System.out.println("step 6.error1 Test transformContentAsNormalizedString method fail!");
    		else {
    			System.out.println("step 6. "+el);
    		}      			
    }
    
    public String toString() {
    	// Empty objects print "null", and equals and hashCode rely on this string too.
    	return (mm_content!=null?mm_content.toString():"null");
    }
    
    public boolean equals(Object obj) {	  
	      if (!(obj instanceof XMLData)) return false;
	      // Equality is by serialized form, so two objects whose stored elements print the same
	      // are equal, and any two empty objects are equal.
	      return toString().equals(obj.toString());
    }
    
    public int hashCode() {
      // Hashing the same string keeps hashCode consistent with equals.
      return toString().hashCode();
	}
    
    
    /**
     * Returns the raw content given at construction or, if there is none and
     * the deserialization succeeded, the serialized content.
     * @return
     */
    public String getRawContent(){
    	// mm_rawContent stays null after the empty or Element constructor, so those objects fall
    	// back to serializing the stored element once the flag is set.
    	if ((mm_rawContent==null) && mm_XMLHandlingOk) {
    		return getContent().toString();
    	} else {
    		return mm_rawContent;
    	}
    }
    
    public boolean isXMLHandlingOk() {
    	return mm_XMLHandlingOk;
    }
    
}
