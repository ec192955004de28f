/*
 * Represents a SOAP fault as a Java exception, both when one is built on the server from a thrown
 * exception and when one is rebuilt on the client from a received fault message. Callers register
 * per-thread contexts with the static initialize methods before building or reading faults, and
 * clear them with the release methods. On the server, a constructor runs initFromException to turn
 * the exception into an "error" detail element. It then calls constructFaultMessageFromException
 * to build the fault message. On the client, the SOAPMessage constructor reads the fault and its
 * detail entries, and throwException uses the service's registry to deserialize them back into the
 * remote exception object.
 */
package com.torberel.portal.prt.service.soap.exception;

import com.torberel.portal.prt.logger.ILogger;
import com.torberel.portal.prt.logger.Level;
import com.torberel.portal.prt.runtime.PortalException;
import com.torberel.portal.prt.runtime.PortalRuntimeException;
import com.torberel.portal.prt.service.soap.ISOAPMessageContext;
import com.torberel.portal.prt.service.soap.ISOAPParamConstants;
import com.torberel.portal.prt.service.soap.PRTSOAPElementFactory;
import com.torberel.portal.prt.service.soap.SOAPParameter;
import com.torberel.portal.prt.service.soap.decoding.SOAPDeserializer;
import com.torberel.portal.prt.service.soap.encoding.SOAPSerializer;
import com.torberel.portal.prt.service.soap.mapping.ISpecializedRegistry;
import com.torberel.portal.prt.service.soap.mapping.SOAPRegistry;
import com.torberel.portal.prt.service.soap.util.QName;
import com.torberel.portal.prt.service.soap.util.XMLValueEncoder;
import com.torberel.portal.prt.service.soap.util.XMLValueExtractor;
import com.torberel.portal.prt.service.soap.wsdl.ITypes;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.soap.Detail;
import javax.xml.soap.DetailEntry;
import javax.xml.soap.Name;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPEnvelope;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.soap.SOAPPart;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public abstract class PRTFault extends SOAPServiceException implements IPRTFault
   {
	   private static final String COMPLEX_TYPE_TAG = "complexType";
	   private static final String TITLE_FAULT_ERROR    = "SOAP Fault Error";
	   public static final String ELEMENT_ERROR         = "error";
	   private static final String ELEMENT_TYPE         = "type";
	   public static final String PORTALSOAPFAULT       = "PortalSOAPFault";
	   private static final String ELEMENT_STACKTRACE   = "stackTrace";
	   
	   /**
	    * Context used while building or reading faults; it is set by the initialize methods and
	    * cleared by the release methods, per thread, so a request sees only its own context.
	    */
	   private static final ThreadLocal mm_soapMsgContextServerSide = new ThreadLocal();
	   /**
	    * Envelope of the current server-side request; its createName builds the xsi:type attribute
	    * names on detail entries.
	    */
	   private static final ThreadLocal mm_soapEnvelopeMsgContextServerSide = new ThreadLocal();
	   /**
	    * Client-side context read by throwException and StringToElement; throwException clears it
	    * before it returns, except when it was never set.
	    */
	   private static final ThreadLocal mm_soapMsgContextClientSide = new ThreadLocal();
	   
	   protected java.lang.String mm_faultActor    = null;
	   protected QName mm_faultCode       = null;
	   /**
	    * Detail entries as SOAPElements: built by initFromByteArrayOutputStream on the server, or
	    * read from the received Detail on the client.
	    */
	   protected Vector mm_faultDetailsVector;
	   /**
	    * Set from the received fault, or replaced by the Detail created in
	    * constructFaultMessageFromException.
	    */
	   protected Detail mm_faultDetails;
	   protected java.lang.String mm_faultString   = null;
       protected Throwable mm_exception = null;
       /**
        * Remote exception class name read from the "type" child of an "error" detail entry, or the
        * deserialized type name after throwException succeeds.
        */
       protected String mm_typeJavaClassException = null;
       protected Level mm_levelError = Level.WARNING;

	   
		public static void initializePRTFaultContextServerSide(ISOAPMessageContext soapMsgContext,SOAPEnvelope soapEnvelopeMsgContext)
		{		
			mm_soapMsgContextServerSide.set(soapMsgContext);
			mm_soapEnvelopeMsgContextServerSide.set(soapEnvelopeMsgContext);			
		}
		
		public static void releasePRTFaultContextServerSide()
		{
			mm_soapMsgContextServerSide.remove();
			mm_soapEnvelopeMsgContextServerSide.remove();
		}
		
		public static void initializePRTFaultContextClientSide(ISOAPMessageContext soapMsgContext)
		{		
			mm_soapMsgContextClientSide.set(soapMsgContext);		
		}
		
		public static void releasePRTFaultContextClientSide()
		{
			mm_soapMsgContextClientSide.remove();
		}
		

		public PRTFault()
           {
			super(TITLE_FAULT_ERROR);
		   }
		   
       /**
        * Order matters here: the fault fields are set first because initFromByteArrayOutputStream
        * keeps an existing fault string and reads mm_exception. The message is built last because
        * it reads the details vector. The server-side context must already be initialized for
        * xsi:type attributes and namespace prefixes to be added.
        */
       public PRTFault(QName faultCode, String faultString, String faultActor, Object clientMessage,Throwable ex) {
		       super(faultString);
		       mm_faultCode = faultCode;
		       mm_faultString = faultString;
		       mm_faultActor = faultActor;
		       mm_exception = ex;
		       // mm_exception has static type Throwable, so this calls the Throwable overload.
		       initFromException(mm_exception);
		       mm_msgFault = constructFaultMessageFromException();
		     }

		/**
		 * Builds the fault from a received SOAP fault message.
		 * @param faultmsg
		 */
		public PRTFault(SOAPMessage faultmsg) {
		     // No nested exception is kept, so toString, getMessage and printStackTrace fall back
		     // to the fault string and the remote type name.
		     super(TITLE_FAULT_ERROR);
		     initExceptionFromSOAPMessage(faultmsg);
		     mm_exception = null;
		     mm_msgFault = faultmsg;
		   }
		
		/**
		 * If the body cannot be read or holds no fault, the fault code, string, actor and details
		 * vector all stay unset.
		 */
		private void initExceptionFromSOAPMessage(SOAPMessage faultmsg)
		  {
			SOAPBody sbody;
		    SOAPFault sfault = null;
		    try
		    {
			    sbody = faultmsg.getSOAPPart().getEnvelope().getBody();
			    sfault = sbody.getFault();
			}
		    catch (SOAPException ex) 
		    {
		    	sfault = null;
			}
			if (sfault != null)
		    {		    	
				// The fault code QName is made from the fault's encoding style and fault code
				// strings.
				mm_faultCode = new QName(sfault.getEncodingStyle(), sfault.getFaultCode());
			    mm_faultString = sfault.getFaultString();
			    mm_faultActor = sfault.getFaultActor();
			    
			    // We initialize the vector for the detail elements			    
			    mm_faultDetailsVector = new Vector();
			    
			    mm_faultDetails = sfault.getDetail();
			    if(mm_faultDetails != null)
			    {
			    	Iterator iter = mm_faultDetails.getChildElements();
			    	if(iter != null)
			    	{
			    	    while(iter.hasNext())
						{
							Object child = iter.next();
							if(child instanceof SOAPElement)
							{
								SOAPElement item = (SOAPElement)child;
								// For an "error" entry ("error" or "error_<class>", as written
								// by initFromByteArrayOutputStream), the first "type" child gives
								// the remote Java class name, which throwException later uses for
								// lookup. Every SOAPElement entry is kept, not only the "error" entries.
								if(item.getElementName().getLocalName().startsWith(ELEMENT_ERROR))
								{
									Iterator error_childs = item.getChildElements();
									Object error_child = null;
									while(error_childs.hasNext())
									{
										error_child = error_childs.next();
										// Children of an "error" entry that are not
										// SOAPElements, such as text nodes, are skipped.
										if(!(error_child instanceof SOAPElement))
											continue;
										SOAPElement element = (SOAPElement)error_child;
										if(element.getElementName().getLocalName().equals(ELEMENT_TYPE))
										{
											mm_typeJavaClassException = element.getValue();																
											break;
										}						
									}
								}
								mm_faultDetailsVector.add(item);
							}
			    		}
		    		}
				}
		     }
		}
		
		  /**
		   * Copies the fault data of another PRTFault.
		   * @param rootexception
		   */
		  public void initializeFromPRTFault(PRTFault rootexception) 
		  {
		    // Copies references as the getters return them, so the details vector and Detail are
		    // shared with the source fault. mm_exception, mm_typeJavaClassException and the built
		    // message are not copied.
		    mm_faultActor = rootexception.getFaultActor();
		    mm_faultString = rootexception.getFaultString();
		    mm_faultCode = rootexception.getFaultCode();
		    mm_levelError = rootexception.getLevelError();
		    mm_faultDetails = rootexception.getFaultDetails();
		    mm_faultDetailsVector = rootexception.getFaultDetailsVector();
		  }
		  		  
		   /**
		    * On the Client side, we must deserialize the fault in order to return the Right Java Exception
			* After we initialize the PRTFault from the SOAPMessage,
			* We try to recreate the Java Object according to the Information contained in the Fault
		   */
		   public Object throwException()
		   {    
		   	  // Without a client context nothing can be deserialized, so the fault returns itself.
		   	  ISOAPMessageContext clientContext = (ISOAPMessageContext) mm_soapMsgContextClientSide.get();
		   	  if(clientContext == null)
		   	  	return this;
		   	  
		   	  // Deserializers are looked up in the registry of the service named by the client
		   	  // context's service descriptor.
		   	  ISpecializedRegistry registry = SOAPRegistry.getInstance().getSpecializedRegistry(clientContext.getServiceDescriptor().getServiceName());
		   	  if(registry == null)
		   	  {
		   	  	this.releasePRTFaultContextClientSide();
		   	  	return this;
		   	  }
		   	  
		   	  // Namespace declarations on the Detail and on each entry are put into the context so
		   	  // that prefixed type names inside the entries can be resolved.
		   	  if (mm_faultDetails != null)
				clientContext.addNamespaceElementInContext(mm_faultDetails);
			  
			  for(int i= 0;i < mm_faultDetailsVector.size();i++)
			   {
				SOAPElement element = (SOAPElement)mm_faultDetailsVector.get(i);
			   	clientContext.addNamespaceElementInContext(element);
			   		   	
			   	// First pass: each detail entry whose QName resolves, and for which a
			   	// SOAP-encoding deserializer is registered, is unmarshalled. The first non-null
			   	// result wins.
			   	QName nameQ = XMLValueExtractor.getQNameForElement(element,clientContext);
			   	if(nameQ != null)
			   	{
			   		SOAPDeserializer deserializer = registry.getDeserializer(nameQ,"http://schemas.xmlsoap.org/soap/encoding/");
			   		if(deserializer != null)
			   		{
			   			SOAPParameter exception = deserializer.unmarshall("http://schemas.xmlsoap.org/soap/encoding/",new QName(mm_typeJavaClassException),element,clientContext);
			   			if(exception != null)
			   			{
			   				this.releasePRTFaultContextClientSide();
			   				// The remote type name is replaced by the deserialized parameter's
			   				// type name.
			   				mm_typeJavaClassException = exception.getType().getName();
			   				return exception.getValue();
			   			}
			   		}
			   	}
			}
			
		   	// Fallback: the type is matched against the remote type name read from the detail,
		   	// and resolves to "Unknown" when no type name was read.
		   	{
		   	// Second pass: the first registered QName whose local part occurs in the remote class
		   	// name is chosen. For example, "com.x.OrderException" matches a QName with local part
		   	// "OrderException". Iteration order decides when several local parts match.
		   	Iterator listQname = registry.getListQName().values().iterator();
	   		QName item = null;
			QName type = null;
		   	while(listQname.hasNext())
			{
				item = (QName)listQname.next();
				if(mm_typeJavaClassException != null && mm_typeJavaClassException.indexOf(item.getLocalPart()) != -1)
				{
					type = item;
					break;
				}
			}
			if(type == null)
				type = new QName(mm_typeJavaClassException != null ? mm_typeJavaClassException : "Unknown");
		   	SOAPDeserializer deserializer = registry.getDeserializer(type,"http://schemas.xmlsoap.org/soap/encoding/");
		   	if(deserializer != null)
		   	{			
				// Only the first entry whose local name starts with "error" is unmarshalled in
				// this pass.
				SOAPElement rootElement = null;	
		   		for(int i= 0;i < mm_faultDetailsVector.size();i++)
				{
					SOAPElement element = (SOAPElement)mm_faultDetailsVector.get(i);
					if(element.getElementName().getLocalName().startsWith(ELEMENT_ERROR))
					{
						rootElement = element;
						break;
					}
				}	
				if(rootElement != null)
				{
					// The fault registers itself in the context before unmarshalling, so the
					// deserializer can reach this instance.
					clientContext.setFaultObjectInstance(this);
					SOAPParameter exception = deserializer.unmarshall("http://schemas.xmlsoap.org/soap/encoding/",new QName(mm_typeJavaClassException),rootElement,clientContext);
					if(exception != null)
					{
						this.releasePRTFaultContextClientSide();
						return exception.getValue();
					}
				}
		   	}
		   	}
		   	// If no exception object could be rebuilt, the fault itself is returned as the
		   	// client-side exception.
		   	this.releasePRTFaultContextClientSide();
			return this;
		   }
		   
		   
		   /**
		    * Used when a custom serializer already produced the detail text. mm_exception stays
		    * null, so the detail element is named plain "error".
		    */
		   public PRTFault(QName faultCode, String faultString, String faultActor, Object clientMessage,ByteArrayOutputStream streamException)
           {
				super(faultString);
				this.mm_faultCode = faultCode;
				mm_faultString = faultString;
				mm_faultActor = faultActor;
				initFromByteArrayOutputStream("Error from Custom Serializer",streamException);
				mm_msgFault = constructFaultMessageFromException();
				
		   }

		   
		   public PRTFault(Object clientMessage, Exception ex)
		   {
		     // The fault code defaults to Server, the fault string is ex.toString(), and the fault
		     // actor is the client message's class name, or null when there is no message.
		     this(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER,ex.toString(),clientMessage != null ? clientMessage.getClass().getName() : null,clientMessage,ex);
		   }

		   public PRTFault(Object clientMessage, Throwable ex)
		   {
		     this(ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER,ex.toString(),clientMessage != null ? clientMessage.getClass().getName() : null,clientMessage,ex);
		   }
		   
		   public PRTFault(Exception ex)
		   {
		     // The null client message gives a null fault actor; the actor text then holds only
		     // the host name prefix.
		     this(null,ex);
		   }

		   public PRTFault(Throwable ex)
		   {
		     this(null,ex);
		   }

		   /**
		    * Existing faults pass through unchanged; any other throwable is wrapped as an
		    * internal-error fault.
		    */
		   public static PRTFault makePrtFault(Object clientMessage,Throwable e)
		   {
		     if (e instanceof PRTFault)
		     {
		       return (PRTFault)e;
		     }
		     else
		     {
		       return new PRTFaultInternalError(clientMessage,e);
		     }
		   }

		   
		 /**
		   * Print the composite message and the embedded stack trace to System.err.
		   */
		  public void printStackTrace()
		  {
		    // With no nested exception this goes through the PrintStream overload, which wraps
		    // System.err in a PrintWriter that the PrintWriter overload flushes.
		    if (mm_exception !=  null)
		      mm_exception.printStackTrace ();
		    else this.printStackTrace (System.err);
		  }

		  /**
		   Print the composite message to the specified PrintWriter.
		   @param ps PrintWriter to use for output of stack trace.
		   */
		  public void printStackTrace(java.io.PrintWriter ps)
		  {
		    if (mm_exception !=  null){
		      mm_exception.printStackTrace (ps);
		    }
		    else {
		      // Example line: "com.x.OrderException - SOAP Fault Exception [Actor null] : bad id"
		      // when a remote type name was read.
		      ps.println (((mm_typeJavaClassException == null) ? "":(mm_typeJavaClassException+" - ")) +"SOAP Fault Exception [Actor "+this.mm_faultActor+"] : "+this.mm_faultString);
		      Enumeration details = this.mm_faultDetailsVector.elements();
		      while(details.hasMoreElements())
		      {
		      	// Each detail entry is cast to a DOM Element, and the string form of each of its
		      	// child nodes is printed on its own line.
		      	Element item= (Element)details.nextElement();
		      	if(item != null && item.getChildNodes().getLength() > 0)
		      	{
		      		NodeList childs = item.getChildNodes();		      		
		      		for(int i = 0; i< childs.getLength(); i++)
		      		{
		      			ps.println(childs.item(i).toString());
		      		}
		      	}
		      }
		      ps.flush();
		    }
		  }

		  /**
		   * Print the composite message to the specified PrintStream.
		   * @param ps PrintStream to use for output of stack trace.
		   */
		  public void printStackTrace(java.io.PrintStream ps)
		  {
		    if (mm_exception !=  null)
		      mm_exception.printStackTrace (ps);
		    else this.printStackTrace (new java.io.PrintWriter (ps));
		  }

		  /**
		   * Get the fault actor.
		   * return value can be null.
		   */
		  public String getFaultActor() {
		    return mm_faultActor;
		  }

		  /**
		   * Get the fault code. Default is Server-generated error.
		   */
		  public QName getFaultCode() {
			// Stores the Server default in the field, so later reads and message building see it
			// too.
			if (mm_faultCode == null)  mm_faultCode = ISOAPParamConstants.Q_ELEM_SOAP_FAULT_SERVER;
		    return mm_faultCode;
		  }

		  /**
		   * Get the fault detail.
		   * return can be null
		   */
		  public Detail getFaultDetails() {
		    return mm_faultDetails;
		  }

		  /**
		   * Get the fault string.
		   */
		  public String getFaultString() {
		    return mm_faultString;
		  }

		public Level getLevelError() {
			return mm_levelError;
		}

		  /**
		   Standard exception classes method.
		   Returns the nested exception's description if there is one,
		   otherwise a description of the fault.
		   */
		public String toString()
		{
			// Example without a nested exception: "SOAP Fault Error (n.a) : bad id" when no remote
			// type name was read.
			if(mm_exception != null)
				return mm_exception.toString();
			else
				return TITLE_FAULT_ERROR+" ("+(this.mm_typeJavaClassException == null ? "n.a" : this.mm_typeJavaClassException)+") : " + mm_faultString;
		}

		/** This method will convert a string to a SOAPElement
		 * @param namespace
		 * @param elementName
		 * @param body
		 * @return SOAPElement, or null on failure
		 */
		private SOAPElement StringToElement(String namespace,String elementName,String body)
		{
		   // The prefix is looked up in the client context, then in the server context, so the
		   // server prefix wins when both are set. Any failure, or a null element from the
		   // factory, yields null, and the caller then adds no detail entry.
		   try
		   {
		   	String prefix = "";
		   	ISOAPMessageContext clientContext = (ISOAPMessageContext) mm_soapMsgContextClientSide.get();
		   	ISOAPMessageContext serverContext = (ISOAPMessageContext) mm_soapMsgContextServerSide.get();
		   	if(clientContext != null)
		   		prefix = clientContext.getPrefixForNamespace(namespace);
			if(serverContext != null)
				prefix = serverContext.getPrefixForNamespace(namespace);		   	
		    SOAPElement element = PRTSOAPElementFactory.getInstance().createSOAPElement(elementName,prefix,namespace);
		    if(element == null) return null;
		    element.addTextNode(body);
		   return element;
		   }
		   catch(Exception e)
		   {
		   	return null;
		   }
		}

		private void initFromException(Exception ex) {
		    // The stream from XMLValueEncoder.convertFromException becomes the text of the "error"
		    // detail element.
		    initFromByteArrayOutputStream(ex.toString(),XMLValueEncoder.convertFromException(ex));
		  }

		private void initFromByteArrayOutputStream(String faultString,ByteArrayOutputStream stream) {
		    // A fault string already set by the constructor is kept; the argument is only a
		    // default.
		    if (mm_faultString == null) mm_faultString = faultString;
		    if (mm_faultDetailsVector == null)
		    {
		     mm_faultDetailsVector = new Vector();
		    }
		    String classname = null;
		    // The element name carries the simple class name of the root cause. For example, a
		    // PortalRuntimeException wrapping a java.io.IOException gives "error_IOException"; a
		    // nested PRTFault contributes its own cause's class.
		    if (mm_exception != null)
		    {
		      //Construct the Java Object type of the element
		      Throwable ex = mm_exception;
		      if (mm_exception instanceof PortalRuntimeException) {
		          ex = findRootException(mm_exception);
		      } else if (mm_exception instanceof PRTFault) {
				 ex = ((PRTFault)mm_exception).getCauseException();
			  }
		      String clazzn = ex.getClass().getName();
		      int ind = clazzn.lastIndexOf(".");
		      if (ind != -1) {
		        classname = clazzn.substring(ind + 1);
		      }
		      else {
		        classname = clazzn;
		      }
		    }
		      // Without a nested exception the element is named just "error"; throwException and
		      // initExceptionFromSOAPMessage recognise both forms by the "error" prefix.
		      SOAPElement el = StringToElement("http://prt.java.soap/schemas",ELEMENT_ERROR+(classname == null ? "" : "_"+classname),stream.toString());
		      if (el !=  null) {
		        mm_faultDetailsVector.add(el);
		      }
		  }
		  
		  /**
		   * Unwraps causes recursively while the throwable is a portal exception with a cause. For
		   * example, PortalRuntimeException → PortalException → SQLException returns the
		   * SQLException.
		   */
		  private Throwable findRootException(Throwable e) 
		  {
			  if(e instanceof PortalRuntimeException && 
					  e.getCause() != null)
			  {
				  return findRootException(e.getCause());
			  }
			  
			  if(e instanceof PortalException && 
					  e.getCause() != null)
			  {
				  return findRootException(e.getCause());
			  }
			  
			  return e;
		  }
		  

		private void initFromException(Throwable ex) {
	      initFromByteArrayOutputStream(ex.toString(),XMLValueEncoder.convertFromException(ex));
	    }
	    
	   /*
		* Builds the SOAP fault message from the current fault data.
		*/
	   private SOAPMessage constructFaultMessageFromException() {
	         // Both server-side values may be null on the client side; the detail entries then get
	         // a plain "type" child instead of an xsi:type attribute.
	         ISOAPMessageContext serverContext = (ISOAPMessageContext) mm_soapMsgContextServerSide.get();
	         SOAPEnvelope serverEnvelope = (SOAPEnvelope) mm_soapEnvelopeMsgContextServerSide.get();
	         try
	         {
				SOAPMessage msg = SoapFaultHandler.getInstance().constructSOAPMessage();
	         	SOAPPart spart = msg.getSOAPPart();
	         	SOAPEnvelope senv = spart.getEnvelope();
                senv.addNamespaceDeclaration("fault","http://www.w3.org/2001/12/soap-faults");
	         	SOAPBody sbody = senv.getBody();
	         	SOAPFault sfault = sbody.addFault();
	         	// Only the local part of the fault code is used, always under the "SOAP-ENV"
	         	// prefix.
	         	sfault.setFaultCode("SOAP-ENV:"+mm_faultCode.getLocalPart());
	         	if (mm_faultString != null) 
	         	{
	         		sfault.setFaultString(mm_faultString);
	         	}
	         	// The actor is prefixed with the local host name, for example "[host1]
	         	// com.x.Client". A failed host lookup throws, and the whole message then becomes
	         	// null through the catch below.
	         	InetAddress localhost = InetAddress.getLocalHost ();
	         	String address = "["+localhost.getHostName ()+"] ";
	         	if (mm_faultActor != null) 
	         	{
	         		sfault.setFaultActor(address+mm_faultActor);
	         	}
	         	else
	         		sfault.setFaultActor(address);         	
	         		         	
	         	
	         	mm_faultDetails = sfault.addDetail();
	            for(int i=0;i < this.mm_faultDetailsVector.size();i++)
	         	{
					Element el = (Element)mm_faultDetailsVector.get(i);
	         		// Each entry keeps the local name, prefix and namespace of its vector element;
	         		// its text content is not copied.
	         		Name name = senv.createName(el.getLocalName(),el.getPrefix(),el.getNamespaceURI());
	         		DetailEntry dentry = mm_faultDetails.addDetailEntry(name);
	         		// With a server context and a registry, the entry gets an xsi:type: the
	         		// registered type of the exception class, or PortalSOAPFault otherwise,
	         		// including when there is no nested exception.
	         		if(serverContext != null)
	         		{
	         			ISpecializedRegistry registry = SOAPRegistry.getInstance().getSpecializedRegistry(serverContext.getServiceDescriptor().getServiceName());
	         			if(registry != null)
	         			{
	         			// The xsi:type is the registered type of the nested exception's class.
	         			// When there is no exception, or no type is registered, PortalSOAPFault is
	         			// used in the else branch.
	         			QName qname_type =  mm_exception != null ? registry.getElementType(mm_exception.getClass(),"http://schemas.xmlsoap.org/soap/encoding/") : null;
	         	     
	         			if(qname_type != null)
	         			{
	         				Name type = serverEnvelope.createName("type", "xsi", serverContext.getNamespaceFromPrefix("xsi"));
	         				dentry.addAttribute(type,XMLValueEncoder.constructValueforType(qname_type.getNamespaceURI(),qname_type.getLocalPart(),serverContext));
	         				if(mm_faultDetails != null)
	         					mm_faultDetails.addNamespaceDeclaration(serverContext.getPrefixForNamespace(qname_type.getNamespaceURI()),qname_type.getNamespaceURI());
	         			}
	         			else
	         			{
	         				// Falls back to the standard XML Schema instance namespace when the
	         				// context has no "xsi" prefix.
	         				String ns_xsi = serverContext.getNamespaceFromPrefix("xsi");
	         				if(ns_xsi == null)
	         					ns_xsi = "http://www.w3.org/2001/XMLSchema-instance";
	         				dentry.addNamespaceDeclaration("xsi",ns_xsi);
	         				Name type = serverEnvelope.createName("type", "xsi", ns_xsi);
	         				serverContext.addNamespaceDeclarationInElement(dentry);         				
	         				dentry.addAttribute(type,XMLValueEncoder.constructValueforType("http://prt.java.soap/schemas",PRTFault.PORTALSOAPFAULT,serverContext));
	         				if(mm_faultDetails != null)
	         					mm_faultDetails.addNamespaceDeclaration(serverContext.getPrefixForNamespace("http://prt.java.soap/schemas"),"http://prt.java.soap/schemas");
	         			}
	         			}
	         				         			
	         		}
	         		else
						{
							// This "type" child is what initExceptionFromSOAPMessage reads back as
							// the remote Java class name.
							SOAPElement type_el = dentry.addChildElement(PRTFault.ELEMENT_TYPE);
							if(this.mm_exception != null)
								type_el.addTextNode(mm_exception.getClass().getName());
							else
								type_el.addTextNode(this.getClass().getName());
						}				
	         		if(serverContext != null)
	         		{
	         			ISpecializedRegistry registry = SOAPRegistry.getInstance().getSpecializedRegistry(serverContext.getServiceDescriptor().getServiceName());
	         			if(registry != null && mm_exception != null)
	         			{
	         			// When a serializer is registered for the exception's class, the
	         			// exception's fields are marshalled into the detail entry under the
	         			// "error" name.
	         			SOAPSerializer serializer = registry.getSerializer(mm_exception.getClass(),"http://schemas.xmlsoap.org/soap/encoding/");
	         			if(serializer != null)
	         			{	         		
	         				serializer.marshall("http://schemas.xmlsoap.org/soap/encoding/",mm_exception.getClass(),serverEnvelope,dentry,mm_exception,ELEMENT_ERROR,serverContext);
	         			}
	         			}
	         		}
	         		if (SoapFaultHandler.getInstance().isDebugMode())
	         		{
	         			// Reads the text node added by StringToElement, that is, the encoded
	         			// exception stream.
	         			String stacktrace = el.getFirstChild().getNodeValue();
	         			// replace non xml-compliant pattern
	         			stacktrace = stacktrace.replace('<','(');
	         			stacktrace = stacktrace.replace('>',')');
	         			// create normal nodes
	         			SOAPElement stacktraceElement = dentry.addChildElement(ELEMENT_STACKTRACE,"prt0","http://prt.java.soap/schemas");
	         			stacktraceElement.addTextNode(stacktrace);
	         		}
	         	}         		
	         	msg.saveChanges();
	         	return msg;
	         }
			 catch(Exception ex)
	         {
	         	// Any failure while building returns null, so the stored fault message can be
	         	// null; the problem is only logged, and only if a logger exists.
	         	ILogger logger = SoapFaultHandler.getInstance().getLogger();
	         	if(logger != null)
	         		logger.log(ex,ex.toString(),Level.WARNING);
	         	return null;
	         }
		}
	    
	    /**
	     * Will be added to the SOAPCLassSchema
	     * @param exd
	     * @return
	     * @throws Exception
	     */
	    public static boolean writeSchema(ITypes exd) throws Exception
	    {
	      // Declares PortalSOAPFault as a complex type whose sequence holds one optional
	      // xsd:string stackTrace element, under the same namespace used in the xsi:type
	      // attributes written above.
	      Element complexType = exd.createElementNS("",PRTFault.COMPLEX_TYPE_TAG);
	      complexType.setAttribute("name", PRTFault.PORTALSOAPFAULT);
	      Element sequence = exd.createElementNS("","sequence");
	      complexType.appendChild(sequence);
	      //Add Stack execution value
	      Element elementStackTrace = exd.createElementNS("", "element");
	      elementStackTrace.setAttribute("name", PRTFault.ELEMENT_STACKTRACE);
	      elementStackTrace.setAttribute("minOccurs", "0");
	      elementStackTrace.setAttribute("maxOccurs", "1");
	      elementStackTrace.setAttribute("type", "xsd:string");
	      sequence.appendChild(elementStackTrace);
	      exd.writeSchemaElement(new QName("http://prt.java.soap/schemas",PRTFault.PORTALSOAPFAULT),complexType);
	      return true;
	      
	    }
	    
		public Throwable getCauseException() {
			return this.mm_exception;
		}
		
	  public String getMessage()
	  {
		  if(mm_exception != null)
			return mm_exception.toString();
		  else
			return TITLE_FAULT_ERROR+" ("+(this.mm_typeJavaClassException == null ? "n.a" : this.mm_typeJavaClassException)+") : " + mm_faultString;		  
		  
	  }

	  /**
	   * A live nested exception's class name takes precedence over the name read from a received
	   * fault.
	   */
	  public String getTypeJavaClassException() {
		if(mm_exception != null)
			return mm_exception.getClass().getName();
		else
			return this.mm_typeJavaClassException;
	}
	  
	public Vector getFaultDetailsVector()
	{
		return this.mm_faultDetailsVector;
	}

	  /**
	   * Set the fault actor.
	   */
	  public void setFaultActor(String actor) {
	    mm_faultActor = actor;
	  }

	  /**
	   * Set the fault code.
	   */
	  public void setFaultCode(QName faultCode) {
	    mm_faultCode = faultCode;
	  }

	  /**
	   * Set the Detail of the element
	   * @param detail
	   */
	  public void setFaultDetails(Detail detail) {
	    mm_faultDetails = detail;
	  }

	  /**
	   *  setting data of Vector containing the Element of the Fault
	   * @param vector
	   */
	  public void setFaultDetailsVector(Vector vector) {
	    // throwException casts each entry to SOAPElement and printStackTrace casts it to Element,
	    // so entries should be SOAPElements.
	    mm_faultDetailsVector = vector;
	  }

	  /**
	   * Set the fault string.
	   */
	  public void setFaultString(String faultString) {
	    mm_faultString = faultString;
	  }
	  
	public void setLevelError(Level lev) {
		mm_levelError = lev;		
	}
}
