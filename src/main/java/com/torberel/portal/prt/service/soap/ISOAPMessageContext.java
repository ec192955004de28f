package com.torberel.portal.prt.service.soap;

import com.torberel.portal.prt.service.soap.exception.SOAPServiceException;
import com.torberel.portal.prt.service.soap.processor.MethodContainer;

import java.util.Enumeration;

import javax.xml.soap.SOAPBodyElement;
import javax.xml.soap.SOAPElement;

public interface ISOAPMessageContext {
	String getEncodingStyle();

	String getNamespaceFromPrefix(String prefix); // give URI for a prefix
	
	void  addNamespaceDeclaration(String prefix, String URI); //add a namespace declaration
	
	// if correspondant prefix is not found : exception.
	void addNamespaceDeclarationInElement(SOAPElement el) throws SOAPServiceException;

	/**
	 * @return an enumeration instance of the namespace prefixes in the SOAPMessageContext
	 */
	Enumeration getPrefixes();

	String getPrefixForNamespace(String URI);
	/**
	 * When generate is set, a prefix may be created for a URI that has none declared yet.
	 */
	String getPrefixForNamespace(String URI, boolean generate); // can generate a prefix

	IServiceDescriptor getServiceDescriptor();
	/**
	 * Separate from getEncodingStyle, which may resolve the value through another context.
	 */
	String getEncodingStyleNotDelegate();
	SOAPBodyElement getId( String id);
	void addNamespaceElementInContext(SOAPElement el);
	void addMultirefValues(SOAPBodyElement multiref);
	/**
	 * Unlike the two-argument form, only the URI is given and a prefix string is returned.
	 */
	String addNamespaceDeclaration(String URI);
	/**
	 * Derives a context for a child element from a parent context.
	 */
	ISOAPMessageContext getChildSOAPMessageContext(ISOAPMessageContext soapMsgContext, SOAPElement el);
	boolean isDocumentStyleEncoding();
	boolean isLitteralStyleEncoding();
	/**
	 * Returns a String, not a boolean like isLitteralStyleEncoding, so the two are not
	 * interchangeable.
	 */
	String isLitteralStyleEncodingAsked();
	String getValueOfAttribute();
	boolean isEncodedAsAttribute();
	void setEncodedAsAttribute(boolean isEncoded);
	String getDefaultValue();
	void addValueOfAttribute(String value);
	void addDefaultValue(String value);
	boolean isResponse();
	void setResponse(boolean isResponse);
	Object getFaultObjectInstance();
	void setFaultObjectInstance(Object obj);
	void setMethodContainer(MethodContainer container);
	MethodContainer getMethodContainer();
	String getSOAPAction();
	String getTargetNamespaceMethod();
	void setTargetNamespaceMethod(String targetNamespaceMethod);
	
  // current context is an array, those attributes contains the name of the childs of the array
  void setArrayChildsName(String arrayChildsName);
  String getArrayChildsName();
  //set if current type is in an array with encodingStyle=SOAPENC:Array
  void setArrayList(boolean isArrayList);
  boolean isArrayList();
  
  /**
   * @return whether a simple type is currently being processed
   */
  boolean isSimpleTypeCurrentProcess();
  void setSimpleTypeCurrentProcess(boolean currentProcess);
  
}
